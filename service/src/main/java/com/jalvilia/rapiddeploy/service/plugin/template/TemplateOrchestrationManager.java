/*
 * Takes an orchestration as an XML string and unmarshals it into an MvBatchDefinition. The
 * parameters injector then overwrites one named parameter on the matching tasks, and the result is
 * marshalled back to XML. The injector is created lazily on first use unless one was supplied
 * through the setter, and that one instance is reused across calls.
 */
package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

public class TemplateOrchestrationManager {

	private TemplateTaskParametersInjector taskParametersInjector = null;

	public TemplateOrchestrationManager() {
		super();
	}

	public String updateOrchestrationWithNewResourceValue(String orchestrationAsString,String taskClassName,String taskResourceName, String newValue) throws XMLToObjectException{
		MvBatchDefinition orchestration = this.retrieveOrchestrationObject(orchestrationAsString);
		// Without a task list there is nothing to change, and the definition is serialized back as
		// it was parsed.
		if (orchestration.getMvTasks() != null && orchestration.getMvTasks().getTask() != null) {
			this.getTaskParametersInjector().injectNewParameterValueToOrchestration(orchestration.getMvTasks().getTask(),taskClassName,taskResourceName,newValue);
		}
		return ObjectToXMLFileWriter.objectToXml(orchestration,true);
	}
	
	public MvBatchDefinition retrieveOrchestrationObject(String orchestrationAsString) throws XMLToObjectException{
		return XMLFileToObjectReader.xmlToObject(MvBatchDefinition.class,orchestrationAsString,true);
	}
	
	public void setTaskParametersInjector(TemplateTaskParametersInjector taskParametersInjector) {
		this.taskParametersInjector = taskParametersInjector;
	}

	/**
	 * A setter-supplied injector is kept as is; setting null makes the next access create a
	 * default one.
	 */
	public TemplateTaskParametersInjector getTaskParametersInjector() {
		if (taskParametersInjector == null) {
			taskParametersInjector = new TemplateTaskParametersInjector();
		}
		return taskParametersInjector;
	}

}
