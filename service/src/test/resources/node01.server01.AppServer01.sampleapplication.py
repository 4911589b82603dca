# Configuration of the application sampleapplication on node node01, server server01 (AppServer01),
# in the form of a wsadmin (Jython) script: PythonReader reads it, PythonWriter writes it back.
cellName = "cell01"
nodeName = "node01"
serverName = "server01"
appName = "sampleapplication"
earFile = "/opt/deploy/sampleapplication.ear"
startingWeight = 1
appServer = serverName
# one-line arrays
virtualHosts = ["default_host", "admin_host"]
jvmArgs = ["-Xms256m", "-Xmx512m"]
# a multi-line array: each line but the last ends with a comma, the last closes it
sharedLibraries = [
    "commonLib",
    "loggingLib"]
# a nested array: web module, its war, its virtual host
mapWebModToVH = [["SampleWeb", "SampleWeb.war", "default_host"], ["SampleAdmin", "SampleAdmin.war", "admin_host"]]
jvmArgs.append("-verbose:gc")
