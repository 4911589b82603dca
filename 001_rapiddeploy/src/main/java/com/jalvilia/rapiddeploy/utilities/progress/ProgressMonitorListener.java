package com.jalvilia.rapiddeploy.utilities.progress;

public interface ProgressMonitorListener {
}
