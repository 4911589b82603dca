package com.jalvilia.rapiddeploy.domain.xml.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageInfoListTest {

    @TempDir
    Path dir;

    @Test
    void fileReadsBackTheSameAndLastJobComesBack() {
        PackageInfoList list = PackageInfoList.createNew(dir.toString());
        DeploymentPackage pkg = new DeploymentPackage();
        pkg.setPackagename("1.0.0");
        PackageInfo info = pkg.getPackageInfo("P1");
        info.setLastJobId("42");
        info.setLastJobStatus(JobStatus.FAILED);
        assertTrue(list.setPackageInfo(pkg, "P1"));
        assertFalse(list.setPackageInfo(pkg, "P1"));
        list.writeFile();

        PackageInfoList loaded = PackageInfoList.load(dir.toString());
        assertEquals(ObjectToXMLFileWriter.objectToXml(list), ObjectToXMLFileWriter.objectToXml(loaded));
        DeploymentPackage listed = new DeploymentPackage();
        listed.setPackagename("1.0.0");
        assertTrue(loaded.lookUpInfo(listed, "P1", false));
        assertEquals(JobStatus.FAILED, listed.getPackageInfo("P1").getLastJobStatus());
    }
}
