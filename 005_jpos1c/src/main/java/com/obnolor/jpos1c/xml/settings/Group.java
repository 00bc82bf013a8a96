/*
 * Models one captioned group of settings inside a page. Its Parameter entries sit directly under
 * Group with no wrapper element, and a group without entries keeps its empty list.
 */
package com.obnolor.jpos1c.xml.settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Group")
public class Group {
    @Attribute
    public String Caption;

    @ElementList(entry = "Parameter", inline = true, required = false)
    public List<Parameter> Parameters = new ArrayList<>();
}
