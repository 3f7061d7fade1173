/*
 * Holder for a URL, its data and an encoding name, all public and set by the constructor.
 */
package com.elbefen.hhgnews;

public class WebDataContent {

    
    public String url = "";
    public String data = "";
    public String encodetype = "";

    public WebDataContent(String url,
                          String data,
                          String encodetype) {
        this.url = url;
        this.data = data;
        this.encodetype = encodetype;
    }
}
