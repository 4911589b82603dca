package com.jalvilia.rapiddeploy.utilities.maven;

public class MavenUtils {
}
