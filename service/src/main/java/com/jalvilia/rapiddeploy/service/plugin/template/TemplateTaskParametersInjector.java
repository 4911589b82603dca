/*
 * Walks a task list and sets a new value on every parameter with the given name, in each task
 * whose class name contains the given text. It also descends into the task lists nested under each
 * task's conditions.
 */
package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import java.util.List;

public class TemplateTaskParametersInjector {
	public void injectNewParameterValueToOrchestration(List<MvTask> mvTasks,String taskClassName,String taskParameterName, String newValue) {
		for (MvTask mvTask : mvTasks) {
			// This is a substring match: passing "Copy" matches both "CopyTask" and
			// "CopyFileTask".
			if (mvTask.getClazz().contains(taskClassName)) {//if found the task to change
				for (MvParam param : mvTask.getParameter()){
					if (param.getName().equals(taskParameterName)) {
						 param.setValue(newValue);
					}
				}
			}
			if (mvTask.getCondition() != null) {
				for (MvCondition mvCondition : mvTask.getCondition()) {
					if (mvCondition.getTask() != null) {
						this.injectNewParameterValueToOrchestration(mvCondition.getTask(),taskClassName,taskParameterName,newValue);
					}
				}
			}
		}
	}
}
