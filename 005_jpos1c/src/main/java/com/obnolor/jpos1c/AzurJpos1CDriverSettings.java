/*
 * Describes the driver's user settings as a tree and serializes it to XML. GetDescription builds
 * one page with three groups: an advertising group of seven parameters, a cash drawer group of one
 * and a KKT group of two. Each parameter carries a name, a caption, a default value as a string
 * and a type name. getXmlDescription hands that tree to Xml.serialize, and getMultiString turns
 * the #10 marker in the advertising text into real line breaks.
 */
package com.obnolor.jpos1c;

import com.obnolor.jpos1c.xml.Xml;
import com.obnolor.jpos1c.xml.settings.Group;
import com.obnolor.jpos1c.xml.settings.Page;
import com.obnolor.jpos1c.xml.settings.Parameter;
import com.obnolor.jpos1c.xml.settings.Settings;

public class AzurJpos1CDriverSettings
{
    public static final String InterfaceDefaultValue = "0";
    public static final String AddressDefaultValue = "127.0.0.1:12345";
    public static final String BtDeviceDefaultValue = "00:00:00:00:00:00";
    public static final String ProtocolDefaultValue = "1";

    /**
     * These boolean defaults match the string literals written below for isBase, isInverse,
     * isBitmap and isCashBoxWork.
     */
    public static final boolean IsBaseDefaulValue = true;
    public static final boolean IsCashBoxWorkDefaulValue = false;
    public static final boolean IsInverseDefaulValue = false;
    public static final boolean IsBitmapDefaulValue = false;
    public static final String BitmapFileDefaulValue = "/storage/emulated/0/Download/AzurKKT.png";
    public static final String AdvertisingTextDefaulValue = "Реклама";
    public static final String AdvertisingTextTimeoutDefaulValue = "5";
    public static final String AdvertisingTextFontDefaulValue = "35";
    public static final String PrintTagsDefaultValue = "True";
    public static final String RestartCashCoreDefaultValue = "False";

    /**
     * A fresh tree is built on every call, and any exception from the serializer is passed on to
     * the caller.
     */
    public static String getXmlDescription() throws Exception
    {
        return Xml.serialize(GetDescription());
    }

    public static Settings GetDescription()
    {
        Settings settings = new Settings();

        Page basePage = new Page();
        basePage.Caption = "Настройки";
        settings.Pages.add(basePage);

        Group bannerGroup = new Group();
        bannerGroup.Caption = "Настройки рекламы";
        basePage.Groups.add(bannerGroup);

        Parameter isBase = new Parameter();
        isBase.Name = "isBase";
        isBase.Caption = "Использовать стационарную базу";
        // The default here is a literal string rather than the constant above, so changing
        // IsBaseDefaulValue does not change the description.
        isBase.DefaultValue = "true";
        isBase.TypeValue = "Boolean";
        bannerGroup.Parameters.add(isBase);

        Parameter isInverse = new Parameter();
        isInverse.Name = "isInverse";
        isInverse.Caption = "Инверсия цветов";
        isInverse.DefaultValue = "false";
        isInverse.TypeValue = "Boolean";
        bannerGroup.Parameters.add(isInverse);

        Parameter isBitmap = new Parameter();
        isBitmap.Name = "isBitmap";
        isBitmap.Caption = "Использовать логотип";
        isBitmap.DefaultValue = "false";
        isBitmap.TypeValue = "Boolean";
        bannerGroup.Parameters.add(isBitmap);

        Parameter bitmapFile = new Parameter();
        bitmapFile.Name = "bitmapFile";
        bitmapFile.Caption = "Путь к логотипу";
        bitmapFile.DefaultValue = BitmapFileDefaulValue;
        bitmapFile.TypeValue = "String";
        bannerGroup.Parameters.add(bitmapFile);

        Parameter adversTitle = new Parameter();
        adversTitle.Name = "advertisingText";
        // The caption tells users to type #10 for a line break, which getMultiString converts.
        adversTitle.Caption = "Текст(#10 - перенос строки)";
        adversTitle.DefaultValue = AdvertisingTextDefaulValue;
        adversTitle.TypeValue = "String";
        bannerGroup.Parameters.add(adversTitle);

        Parameter adversTimeout = new Parameter();
        adversTimeout.Name = "advertisingTextTimeout";
        adversTimeout.Caption = "Время, через которое показывать(с)";
        adversTimeout.DefaultValue = AdvertisingTextTimeoutDefaulValue;
        // Timeout and font size are declared with type String, so code that reads them has to
        // parse values such as "5" and "35" into numbers.
        adversTimeout.TypeValue = "String";
        bannerGroup.Parameters.add(adversTimeout);

        Parameter adversFont = new Parameter();
        adversFont.Name = "advertisingTextFont";
        adversFont.Caption = "Шрифт";
        adversFont.DefaultValue = AdvertisingTextFontDefaulValue;
        adversFont.TypeValue = "String";
        bannerGroup.Parameters.add(adversFont);

        Group cashboxGroup = new Group();
        cashboxGroup.Caption = "Настройки денежного ящика";
        basePage.Groups.add(cashboxGroup);

        Parameter cashbox = new Parameter();
        cashbox.Name = "isCashBoxWork";
        cashbox.Caption = "Работать с денежным ящиком";
        cashbox.DefaultValue = "false";
        cashbox.TypeValue = "Boolean";
        cashboxGroup.Parameters.add(cashbox);

        Group KKTGroup = new Group();
        KKTGroup.Caption = "Настройки ККТ";
        basePage.Groups.add(KKTGroup);

        Parameter printTags = new Parameter();
        printTags.Name = "printTags";
        printTags.Caption = "Печать тэгов средствами драйвера";
        // printTags and restartCashCore take their defaults from the constants, which hold the
        // strings "True" and "False".
        printTags.DefaultValue = PrintTagsDefaultValue;
        printTags.TypeValue = "Boolean";
        KKTGroup.Parameters.add(printTags);

        Parameter restartCashCore = new Parameter();
        restartCashCore.Name = "restartCashCore";
        restartCashCore.Caption = "Перезапускать КЯ при отсутствии связи";
        restartCashCore.DefaultValue = RestartCashCoreDefaultValue;
        restartCashCore.TypeValue = "Boolean";
        KKTGroup.Parameters.add(restartCashCore);

        return settings;
    }

    public static String getMultiString(String str)
    {
        // Every occurrence is replaced, so "Line1#10Line2" becomes two lines. A null argument
        // throws NullPointerException.
        return str.replace("#10", "\n");
    }
}
