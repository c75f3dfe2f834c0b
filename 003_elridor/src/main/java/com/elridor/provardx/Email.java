package com.elridor.provardx;

/**
 * Gson target for the "email" object of the properties JSON. Nothing reads its content.
 */
public class Email {
}
