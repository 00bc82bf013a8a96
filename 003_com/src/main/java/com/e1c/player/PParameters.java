/*
 * Turns parameter text into a map from name to PValue, either from an XML document or from a
 * "key=value;" list. Both parsers trim names and values, skip empty entries, let a repeated name
 * keep its last value, and return an empty PParameters instead of throwing on bad input. getValue
 * then reads entries, falling back to a caller-given or default PValue for missing names.
 */
package com.e1c.player;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PParameters
{
  private HashMap<String, PValue> m_data = new HashMap<String, PValue>();

  public PParameters( HashMap<String, PValue> data ) {
    m_data = data;
  }

  public PParameters() {
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean hasParameter( String key ) {
    return m_data.containsKey(key);
  }

  /////////////////////////////////////////////////////////////////////////////
  public static PParameters fromXML( String paramData ) {
    PParameters result = new PParameters();

    // Null or empty input yields an empty parameter set without parsing.
    if( paramData == null || paramData.length() == 0 )
      return result;

    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // запрещаем DOCTYPE и раскрытие сущностей, если парсер это поддерживает
      try {
        // Not every parser supports this feature, so a failure to set it is ignored and parsing
        // goes on.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch( Exception ignored ) {
      }
      dbFactory.setExpandEntityReferences(false);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(new ByteArrayInputStream(paramData.getBytes("UTF-8")));
      Element root = doc.getDocumentElement();
      // The root must be <parameters> in any letter case, otherwise the whole input is rejected.
      if( !root.getTagName().equalsIgnoreCase("parameters") ) {
        throw new Exception( "wrong format" );
      }

      NodeList parameters = root.getChildNodes();

      if( parameters.getLength() == 0 ) {
        throw new Exception( "no parameters" );
      }

      HashMap<String, PValue> data = new HashMap<String, PValue>();

      for( int i = 0; i < parameters.getLength(); i++ ) {
        Node node = parameters.item(i);
        // Any child that is not an element, including whitespace text between tags, rejects the
        // whole document, so the parameters must be written without spaces or line breaks between
        // them.
        if( node.getNodeType() != Node.ELEMENT_NODE ) {
          throw new Exception( "wrong format" );
        }
        Element element = (Element)node;
        if( !element.getTagName().equalsIgnoreCase("parameter") ) {
          throw new Exception( "wrong format" );
        }
        element.getAttributes();
        String name = element.getAttribute("name");
        // The two replacements trim trailing and then leading whitespace.
        name = name.replaceAll("\\s+$", "");
        name = name.replaceAll("^\\s+", "");
        String encoding = element.getAttribute("data_encoding");
        encoding = encoding.replaceAll("\\s+$", "");
        encoding = encoding.replaceAll("^\\s+", "");
        String value = element.getTextContent();
        value = value.replaceAll("\\s+$", "");
        value = value.replaceAll("^\\s+", "");

        // With data_encoding="base64" the trimmed text is decoded and turned into a string with
        // the platform default charset.
        if( encoding.equalsIgnoreCase( "base64" ) ) {
          value = new String(PBase64.decode( value ));
        }

        // Parameters with an empty name or an empty value are dropped rather than stored.
        if( name.length() > 0 && value.length() > 0 )
          data.put(name, new PValue( value ) );


      }
      // When nothing valid was found the empty set created at the start is returned.
      if( data.size() > 0 )
        result = new PParameters(data);


    }catch( Exception e ) {
      PLogger.write("PParameters::fromXML:" + e.getMessage());
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  public static PParameters fromStringList( String paramData ) {
    PParameters result = new PParameters();

    if( paramData == null || paramData.length() == 0 )
      return result;

    try {

      HashMap<String, PValue> data = new HashMap<String, PValue>();

      // For "a=1; b = 2" the result is a→"1" and b→"2"; entries without a value, such as "c=",
      // split into a single part and are skipped.
      String parameters[] = paramData.split(";");

      for( String parameter : parameters ) {
        String key_value[] = parameter.split("=");
        if( key_value.length >= 2 ) {
          // Only the text between the first and second '=' becomes the value, so "k=x=y" stores
          // "x". A name or value of blanks alone is skipped as well.
          String key = key_value[0].replaceAll("\\s+$", "").replaceAll("^\\s+", "");
          String value = key_value[1].replaceAll("\\s+$", "").replaceAll("^\\s+", "");
          if( !key.isEmpty() && !value.isEmpty() )
            data.put(key, new PValue( value ) );
        }
      }

      if( data.size() > 0 )
        result = new PParameters(data);

    }catch( Exception e ) {
      PLogger.write("PParameters::fromStringList:" + e.getMessage());
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  public PValue getValue( String key ) {
    // A missing key yields a freshly created default PValue.
    return getValue( key, new PValue() );
  }

  public PValue getValue( String key,  PValue defValue) {
    if( m_data.containsKey(key) ) {
      return m_data.get(key);
    }
    return defValue;
  }
};
