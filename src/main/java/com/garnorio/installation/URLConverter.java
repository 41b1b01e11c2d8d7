/*
 * Turns a file path into a file: URL string through File.toURI, which makes the path absolute and
 * percent-encodes characters such as spaces, so the sample's spaces become %20; the result is
 * printed and returned.
 */
package com.garnorio.installation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLConverter {

    public static void main(String[] args) {
        String path = "C:/Program Files/Example Vendor";

        toURLString(path);

    }

    public static String toURLString(String path) {
        File f = new File(path);
        URL url = null;
        try {
            url = f.toURI().toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String urlString = url.toString();
        System.out.println(path + " converted to " + urlString);
        return urlString;
    }

}
