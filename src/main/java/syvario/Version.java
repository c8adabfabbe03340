package syvario;

/**
 * Version numbers are public static fields, so they can be read without creating an instance.
 */
public class Version
    {
    public static int iMinor = 2764;
    public static int iDB = 262;

    public static String sProduct = "4.3";
    
    public static String sProductName = "Examplecorp Apps 4.3"; 

    public static String sCopyright = "Copyright 2004-2011 Examplecorp";

    public static int iProductMajorVersion = 4;
    public static int iProductMinorVersion = 3;
    public static int iProductRevision = 6;
    }
