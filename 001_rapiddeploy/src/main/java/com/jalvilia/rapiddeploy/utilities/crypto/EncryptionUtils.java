package com.jalvilia.rapiddeploy.utilities.crypto;

public class EncryptionUtils {
}
