package com.jalvilia.rapiddeploy.plugins.step.local;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The task of the local write file step (registered in META-INF/rapiddeploy/tasks.xml): writes a text to a file of
 * this machine, or appends it to the file.
 */
public class LocalWriteFileTask extends AbstractJalviLiaTask {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(LocalWriteFileTask.class);

    /** the file to write; ${VARIABLE}s are replaced */
    private String file;
    private String text;
    private boolean append;

    public void setFile(String file) {
        this.file = file;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public void execute() throws Exception {
        File target = new File(OsUtils.replaceEnvironmentVariables(file));
        FileUtils.writeStringToFile(target, StringUtils.defaultString(text), StandardCharsets.UTF_8, append);
        log.info((append ? "Appended to [" : "Wrote [") + target.getAbsolutePath() + "].");
    }
}
