package com.vallaza.informialink.appservices;

import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ArchiveUtil {

  public static String PROD_NAME = "Informia Link";
  public static String CO_COPYRIGHT = "Examplesoft Copyright 2009";
  private static int iMajor = 1;
  private static int iMinor = 1;
  private static int iPatch = 0;
// logging id's
  public static String LOG_ID_ADMIN = "administration";
  public static String LOG_ID_ARCVLNK = "archivelink";
  public static String LOG_ID_ARCVLNK_UTL = "archivelink.utils";
  public static String LOG_ID_ARCVLNK_FIL_UPL = "archivelink.fileupload";
  public static String LOG_ID_TAGS = "administration.tag";
  public static String LOG_ID_SERVICES = "com.gamma.appservices";
  public static String SAP_SERVER_PROP_BEAN = "SAPServerPropBean";
  public static String UPLOAD_BEAN = "UploadBean";
  public static String BARCODE_BEAN = "BarcodeBean";
//properties files
  public static String APP_RESOURCE = "ApplicationResources.properties";
  public static String LOC_RESOURCE = "LocalStrings.properties";

  /**
   * Both are loaded once, when the class is initialised. If no ServletContext is available at that
   * point they stay null, and getKeys and the getValueForKey methods throw NullPointerException.
   */
  static Properties appProps = null, locProps = null;

  static {
    appProps = loadProps( APP_RESOURCE );
    locProps = loadProps( LOC_RESOURCE );
  }

  /**
   * The patch number is left out when it is zero, so 1.1.0 gives "1.1" and 1.1.2 gives "1.1.2".
   */
  public static String getVersion() {
    if ( iPatch > 0 ) {
        return iMajor + "." + iMinor + "." + iPatch;
    }
    return iMajor + "." + iMinor;
  }

  /**
   *
   * There is a caveat to using this method. Any property value which includes
   * localized data from language sets with different character
   * sets requires special encoding with "native2ascii" or using a tool such
   * as the Eclipse IDE. Otherwise, these Unicode characters are dropped
   * during loading and the value is stored as an invalid character set.
   *
   * @param fileName
   * @return properties
   */
  public static Properties loadProps( String fileName ) {


    ServletContext context = AMBeanFactory.getContext( );

    if ( context == null ) {
      return null;
    }

    // The trailing "WEB" is cut off to get the context root. For example, "/srv/app/WEB" becomes
    // "/srv/app/", and the file read is "/srv/app/WEB-INF/ApplicationResources.properties".
    String strWebPath = context.getRealPath( "/WEB" );
    String strContextPath = strWebPath.substring(
        0, strWebPath.length( ) - 3 );
    Properties prop = new Properties( );
    if ( !strContextPath.endsWith( File.separator ) ) {
      strContextPath += File.separator;
    }

    String path = strContextPath + "WEB-INF" + File.separator + fileName;

    // A read failure is only printed; the caller then gets an empty or partly filled Properties
    // object rather than null.
    try {
      System.out.println( "PropertiesFile Path :" + path );
      FileInputStream in = new FileInputStream( path );
      prop.load( new FileInputStream( path ) );
      prop.load( in );
    } catch ( Exception e ) {
      e.printStackTrace( );
    }
    return prop;
  }

  public static Enumeration<String> getKeys( ) {
    Enumeration keys = appProps.keys( );
    return keys;
  }

  public static String getValueForKeyForApp( String key ) {

    return appProps.getProperty( key );
  }
  
  public static String getValueForKeyForLoc( String key ) {
	    return locProps.getProperty( key );
	  }  
  

}
