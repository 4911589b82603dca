package com.jalvilia.rapiddeploy.repository.plugin;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The stored plugin data: of the servers, projects and installations, and of the integration plugins (by plugin
 * name and version).
 */
@Named("pluginDataSetRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class PluginDataSetRepository extends JpaBase<PluginDataSet> {

    public PluginDataSetRepository() {
        super(PluginDataSet.class);
    }

    /**
     * @return the data of that plugin version, or null
     */
    public PluginDataSet findPluginDataSetByNameAndVersion(String pluginName, String pluginVersion) {
        // When several rows share a name and version, the highest id comes first. A null name or
        // version matches no row, because an SQL comparison with null is never true.
        return singleOrNull(entityManager.createQuery("select d from PluginDataSet d where d.pluginName = :name"
                + " and d.pluginVersion = :version order by d.id desc", PluginDataSet.class)
                .setParameter("name", pluginName).setParameter("version", pluginVersion));
    }
}
