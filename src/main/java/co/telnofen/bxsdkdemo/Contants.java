/*
 * Holds two shared string constants: an ID and a base site address.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "YOUR_APP_ID";
    public static final String url = "http://m.shop.example/";
}
