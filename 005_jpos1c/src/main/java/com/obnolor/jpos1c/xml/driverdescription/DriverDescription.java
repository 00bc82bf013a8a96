/*
 * Carries the driver's self-description for the host; the constructor fills every attribute, and
 * toXml writes them as one element after an XML declaration.
 */
package com.obnolor.jpos1c.xml.driverdescription;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Описание драйвера для 1С (GetDescription).
 */
@Root(name = "DriverDescription")
public class DriverDescription {
    /**
     * Every attribute is required, so each String passed to the constructor must be non-null, or
     * Persister.write throws when toXml runs.
     */
    @Attribute
    public String Name;

    @Attribute
    public String Description;

    @Attribute
    public String EquipmentType;

    /**
     * The boolean attributes are always written, as "true" or "false".
     */
    @Attribute
    public boolean IntegrationComponent;

    @Attribute
    public boolean MainDriverInstalled;

    @Attribute
    public String DriverVersion;

    @Attribute
    public String IntegrationComponentVersion;

    @Attribute
    public String DownloadURL;

    @Attribute
    public boolean LogIsEnabled;

    @Attribute
    public String LogPath;

    public DriverDescription(String name, String description, String equipmentType,
            boolean integrationComponent, boolean mainDriverInstalled, String driverVersion,
            String integrationComponentVersion, String downloadURL, boolean logIsEnabled,
            String logPath) {
        Name = name;
        Description = description;
        EquipmentType = equipmentType;
        IntegrationComponent = integrationComponent;
        MainDriverInstalled = mainDriverInstalled;
        DriverVersion = driverVersion;
        IntegrationComponentVersion = integrationComponentVersion;
        DownloadURL = downloadURL;
        LogIsEnabled = logIsEnabled;
        LogPath = logPath;
    }

    /**
     * Serializes the current field values on each call, so changing a public field after
     * construction shows up in the next output.
     */
    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
