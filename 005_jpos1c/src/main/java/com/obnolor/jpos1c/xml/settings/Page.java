/*
 * Models a captioned settings page whose Group entries appear directly inside Page; the list
 * starts empty and stays empty when no groups are read.
 */
package com.obnolor.jpos1c.xml.settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Page")
public class Page {
    @Attribute
    public String Caption;

    @ElementList(entry = "Group", inline = true, required = false)
    public List<Group> Groups = new ArrayList<>();
}
