package com.jalvilia.rapiddeploy.utilities.mail;

public class SendMail {
}
