package com.jalvilia.rapiddeploy.utilities.progress;

public class FileTransferProgressMonitor {
}
