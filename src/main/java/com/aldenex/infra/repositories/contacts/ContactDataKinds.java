/*
 * Holds only constants, grouped in one nested class per kind of contact data. Each kind has an
 * integer KIND code, string column names for its fields, and integer TYPE codes for the values its
 * type column can hold. The classes have no methods or state; a caller reads a row's kind, picks
 * the matching nested class, then uses that class's column names and type codes. The same column
 * name recurs across kinds, so a column is only meaningful together with its kind.
 */
package com.aldenex.infra.repositories.contacts;

/**
 * This class contains constants about contacts useful for contact repository
 * and applogic to use
 */
public final class ContactDataKinds {

    /**
     * Column names are the generic data columns, one for each constant.
     */
    public static final class StructuredName {
        /**
         * The KIND codes of all kinds in this file are distinct (100 to 112, with 107, 110 and 111
         * unused), so one integer is enough to pick the nested class that describes a row.
         */
        public static final int KIND = 100;
        public static final String	PHONETIC_MIDDLE_NAME	= "data8";
        public static final String	PHONETIC_GIVEN_NAME		= "data7";
        public static final String	PHONETIC_FAMILY_NAME	= "data9";
        public static final String	FAMILY_NAME				= "data3";
        public static final String	PREFIX					= "data4";
        public static final String	MIDDLE_NAME				= "data5";
        public static final String	SUFFIX					= "data6";
        /**
         * The fields are listed out of column order; the column string, not the position here,
         * decides the field, e.g. DISPLAY_NAME is data1 and GIVEN_NAME is data2.
         */
        public static final String	GIVEN_NAME				= "data2";
        public static final String	DISPLAY_NAME			= "data1";
    }

    /**
     * Phone data kind.
     */
    public static final class Phone {
        public static final int KIND = 101;
        public static String	TYPE	= "data2";
        /**
         * NUMBER shares column data1 with StructuredName.DISPLAY_NAME, Organization.COMPANY and
         * others, so a data1 value is read as a phone number only when the row's kind is Phone.
         */
        public static String	NUMBER	= "data1";

        public static final int	TYPE_CUSTOM			= 0;
        public static final int	TYPE_HOME			= 1;
        public static final int	TYPE_MOBILE			= 2;
        public static final int	TYPE_WORK			= 3;
        public static final int	TYPE_FAX_WORK		= 4;
        public static final int	TYPE_FAX_HOME		= 5;
        /**
         * Phone type codes skip 6: TYPE_OTHER is 7, so a code of 6 matches none of the constants
         * here.
         */
        public static final int	TYPE_OTHER			= 7;
    }

    /**
     * Organization's data kind.
     */
    public static final class Organization {
        public static final int		KIND				= 103;
        public static String		COMPANY				= "data1";
        public static String		TYPE				= "data2";
        public static String		LABEL				= "data3";
        public static String		TITLE				= "data4";
        public static String		DEPARTMENT			= "data5";
        public static String		JOB_DESCRIPTION		= "data6";
        public static String		SYMBOL				= "data7";
        public static String		PHONETIC_NAME		= "data8";
        public static String		OFFICE_LOCATION		= "data9";
        public static String		PHONETIC_NAME_STYLE	= "data10";

        /**
         * Organization type codes differ from Email's: work is 1 here but 2 in Email, so a type
         * integer must be read against its own kind's constants.
         */
        public static final int		TYPE_CUSTOM			= 0;
        public static final int		TYPE_WORK			= 1;
        public static final int		TYPE_OTHER			= 2;

    }

    /**
     * Address data kinds (e-mail and postal).
     */
    public static final class Addresses {
        /**
         * UNKNOWN is 0, while Email and Postal type codes start at 1, so 0 matches none of their
         * TYPE constants.
         */
        public static final int UNKNOWN = 0;

        public static final class Email
        {
            public static final int		KIND		= 102;
            public static String		TYPE		= "data2";
            public static final int		TYPE_HOME	= 1;
            public static final int		TYPE_WORK	= 2;
            public static final int		TYPE_OTHER	= 3;
            public static final String 	DATA 		= "data1";
            public static final String 	DISPLAY_NAME= "data4";
        }

        public static final class Postal {
            public static final int	KIND			= 112;
            public static final int	TYPE_HOME		= 1;
            public static final int	TYPE_WORK		= 2;
            public static final int	TYPE_OTHER		= 3;
            /**
             * Postal uses the same type column, data2, as Email; the two address kinds are told
             * apart only by their KIND values, 102 and 112.
             */
            public static final String	TYPE				= "data2";


            public static final String 	FORMATTED_ADDRESS 	= "data1";
            public static final String 	STREET 		= "data4"; // Street, PO Box, Company Name, Care of (c/o)
            public static final String 	POBOX 		= "data5";
            public static final String 	NEIGHBORHOOD= "data6";
            public static final String 	CITY 		= "data7";
            public static final String 	REGION 		= "data8";
            public static final String 	POSTCODE 	= "data9";
            public static final String 	COUNTRY 	= "data10";
        }
    }

    /**
     * Group Membership data kind.
     */
    public static final class GroupMembership {
        public static final int	KIND			= 108;
        /**
         * Unlike the other kinds, GroupMembership's two fields are the integers 0 and 1 rather
         * than column name strings.
         */
        public static int	GROUP_ROW_ID = 0;
        public static int	GROUP_SOURCE_ID = 1;
    }

    /**
     * Instant messaging data kind.
     */
    public static final class Im {
        public static final int KIND = 104;
        public static String DATA = "data1";
        public static String TYPE = "data2";
        public static String LABEL = "data3";
        public static String PROTOCOL = "data5";
        public static String CUSTOM_PROTOCOL = "data6";

        public static final int TYPE_CUSTOM  = 0;
        public static final int TYPE_HOME	 = 1;
        public static final int TYPE_WORK	 = 2;
        public static final int TYPE_OTHER	 = 3;
    }

    /**
     * Nickname data kind.
     */
    public static final class Nickname {
        public static final int KIND      		= 105;

        /**
         * Nickname type codes run from 0 through 5 without gaps, with custom at 0.
         */
        public static int TYPE_CUSTOM          	= 0;
        public static int TYPE_DEFAULT          = 1;
        public static int TYPE_OTHER_NAME       = 2;
        public static int TYPE_MAINDEN_NAME     = 3;
        public static int TYPE_SHORT_NAME       = 4;
        public static int TYPE_INITIALS         = 5;

        public static String TYPE				= "data2";
        public static String LABEL				= "data3";
        public static String NAME				= "data1";
    }

    /**
     * Note data kind.
     */
    public static final class Note {
        public static final int KIND      		= 106;
        public static String NOTE_TEXT 			= "data1";
    }

    /**
     * Webpages data kind.
     */
    public static final class Website {
        public static final int KIND      		= 109;
        /**
         * Website type codes run from 0 through 7; custom is 0 here, as in Phone, Organization and
         * Im.
         */
        public static int TYPE_CUSTOM          		= 0;
        public static int TYPE_HOMEPAGE         	= 1;
        public static int TYPE_BLOG         		= 2;
        public static int TYPE_PROFILE         		= 3;
        public static int TYPE_HOME             	= 4;
        public static int TYPE_WORK         		= 5;
        public static int TYPE_FTP         			= 6;
        public static int TYPE_OTHER  				= 7;

        public static String URL				= "data1";
        public static String TYPE				= "data2";
        public static String LABEL				= "data3";
    }
}
