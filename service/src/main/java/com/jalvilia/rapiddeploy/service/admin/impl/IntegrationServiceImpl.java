/*
 * Stores and loads plugin data as XML, one PluginDataSet per plugin name and version. Saving
 * updates the matching record or creates one, and loading trims a version suffix from the name
 * before the lookup.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.repository.plugin.PluginDataSetRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.IntegrationService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("integrationService")
public class IntegrationServiceImpl extends AbstractService implements IntegrationService {

	@Inject
	private PluginDataSetRepository pluginDataSetRepository;
	
	@Override
	public void savePluginData(PluginData data) {
		PluginDataSet pds = pluginDataSetRepository.findPluginDataSetByNameAndVersion(data.getName(), data.getVersion());
		// When no record exists for this name and version, a new one is keyed by them; otherwise
		// the found record is reused.
		if (pds == null) {
			pds = new PluginDataSet();
			pds.setPluginName(data.getName());
			pds.setPluginVersion(data.getVersion());
		}

		// The whole PluginData object is serialised and replaces any XML stored before.
		pds.setPluginData(ObjectToXMLFileWriter.objectToXml(data));
		pluginDataSetRepository.save(pds);
	}

	@Override
	public PluginData loadPluginData(String name, String version) {
		// A display name such as "Foo (v1.2)" becomes "Foo"; name must be non-null.
		if (name.contains(" (v")) {
			name = name.substring(0, name.indexOf(" (v"));
		}
		PluginDataSet pds = pluginDataSetRepository.findPluginDataSetByNameAndVersion(name, version);
		// Returns null when no record exists or the record holds no data.
		if (pds != null && pds.getPluginData() != null) {
			return XMLFileToObjectReader.xmlToObject(PluginData.class, pds.getPluginData());
		}
		return null;
	}

}
