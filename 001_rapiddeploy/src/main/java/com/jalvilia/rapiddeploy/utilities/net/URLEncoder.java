package com.jalvilia.rapiddeploy.utilities.net;

public class URLEncoder {
}
