package nl.cyrofen.webserver.httputil;

/**
 * <p>Description: MIME-types </p>
 */

public class MIME {
    
    
    
        /**
         * Content-Type
         */
	public static final String STR_CONTENT_TYPE = "Content-Type";

        
        /**
         * Content-Disposition
         */
	public static final String STR_CONTENT_DISP = "Content-Disposition";

        
        /**
         * text/css
         */
	public static final String CSS  = "text/css";
	
	
        /**
         * text/html
         */
	public static final String HTM  = "text/html";
	
	/**
         * text/html
         */
	public static final String HTML = "text/html";
	
	/**
         * image/jpeg
         */
	public static final String JPEG = "image/jpeg";
	
        /**
         * image/jpeg
         */
	public static final String JPG  = "image/jpeg";
	
        /**
         * image/gif
         */
	public static final String GIF  = "image/gif";
	
        /**
         * image/ppm
         */
	public static final String PPM  = "image/ppm";
	
        /**
         * image/png
         */
	public static final String PNG  = "image/png";
	
        /**
         * text/plain
         */
	public static final String TEXT = "text/plain";
	
        /**
         * text/plain
         */
	public static final String TXT  = "text/plain";
	
        /**
         * application/x-www-form-urlencoded
         */
	public static final String FORM = "application/x-www-form-urlencoded";
	
        /**
         * application/pdf
         */
        public static final String PDF = "application/pdf";
    
        /**
         * application/vnd.ms-excel
         */
        public static final String XLS = "application/vnd.ms-excel";

        /**
         * text/plain
         */
        public static final String CSV = "text/plain";

        /**
         * Alles
         */
        public static final String ALL = "*/*";
        
        // =======================
        //	D a t a
        
        /**
         * .pdf
         */
    public static final String FEXT_PDF[] = { ".pdf" };
	
        /**
         * .xls
         */
    public static final String FEXT_XLS[] = { ".xls" };

        /**
         * .csv
         */
    public static final String FEXT_CSV[] = { ".csv" };
	
        /**
         * .ppm
         */
    public static final String FEXT_PPM[] = { ".ppm" };
	
        /**
         * .png
         */
    public static final String FEXT_PNG[] = { ".png" };
	
        /**
         * .css
         */
        public static final String FEXT_CSS[] = { ".css" };
	
        /**
         * .htm, .html
         */
        public static final String FEXT_HTML[]= { ".htm", ".html" };
	
        /**
         * .jpg, .jpeg
         */
	public static final String FEXT_JPEG[] = { ".jpg", ".jpeg" };
	
        /**
         * .gif
         */
	public static final String FEXT_GIF[]  = { ".gif" };
	
        /**
         * .txt
         */
	public static final String FEXT_TEXT[] = { ".txt" };
	
	
	// ============================================
	//	P U B L I C
	
        
        /**
         * Controleert op het bestandstype als dit is voorgeschreven.
         * @param fn bestandsnaam
         * @param extensions extenties 
         * @return bestandstype hs voorgeschreven, anders null
         */
	protected static final String matchingExtension( String fn, String[] extensions) {
            // A null name matches nothing. The comparison ignores case, so "PHOTO.JPG" matches
            // ".jpg".
            if (fn == null) return null;
            fn = fn.toUpperCase();
                    for ( int i = 0; i < extensions.length; i++ ){
                        String strExt = extensions[i].toUpperCase();
                        // The match is a suffix test on the whole name. What is returned is the
                        // array entry that matched, not a MIME constant.
                        if ( fn.endsWith( strExt ) )
                            return extensions[i];
                    }
            return null;
	}
	
        /**
         * 
         * @param fn bestandsnaaam
         * @return true als HTML
         */
        public static final boolean isHTML( String fn ){
            return null != matchingExtension( fn, FEXT_HTML );
	}
	
        /**
         * 
         * @param fn bestandsnaam
         * @return true als JPEG
         */
        public static final boolean isJPEG( String fn ) {
            return null != matchingExtension( fn, FEXT_JPEG );
        }

        /**
         * 
         * @param fn bestandsnaam
         * @return true als CSS
         */
        public static final boolean isCSS( String fn ) {
            return null != matchingExtension( fn, FEXT_CSS );
        }

        /**
         * 
         * @param fn bestandsnaam
         * @return true als GIF
         */
        public static final boolean isGIF( String fn ) {
            return null != matchingExtension( fn, FEXT_GIF );
        }

        /**
         * 
         * @param fn bestandsnaam
         * @return true als PDF
         */
        public static final boolean isPDF( String fn ) {
            return null != matchingExtension( fn, FEXT_PDF );
        }

        /**
         * 
         * @param fn bestandsnaam
         * @return true als TEXT
         */
        public static final boolean isTEXT( String fn ) {
            return null != matchingExtension( fn, FEXT_TEXT );
        }

        /**
         * 
         * @param fn bestandsnaam
         * @return true als XLS
         */
	public static final boolean isXLS( String fn ) {
            return null != matchingExtension( fn, FEXT_XLS );
	}

	
        /**
         * Type bestand uit bestandsnaam
         * @param fn bestandsnaam
         * @return MIME-type
         */
	public static final String getMIME ( String fn ) {
		// The arrays are tried in this order and the first non-null result is kept, because later
		// calls pass an existing result through unchanged. Reordering them only matters if two
		// arrays share a suffix.
		String strM = null;
		strM = getMIME( fn, FEXT_CSS, strM );
		strM = getMIME( fn, FEXT_HTML, strM );
		strM = getMIME( fn, FEXT_JPEG, strM );
		strM = getMIME( fn, FEXT_GIF, strM );
		strM = getMIME( fn, FEXT_PDF, strM );
		strM = getMIME( fn, FEXT_XLS, strM );
		strM = getMIME( fn, FEXT_CSV, strM );
		strM = getMIME( fn, FEXT_TEXT, strM );
		strM = getMIME( fn, FEXT_PPM, strM );
		strM = getMIME( fn, FEXT_PNG, strM );
		// A name that matches no array, or a null name, yields ALL.
		return  ( strM == null ) ? ALL : strM;
	}

	// ============================================
	//	P R I V A T E
        /**
         * Bepaal
         * @param fn bestandsnaam
         * @param strarrMime mogelijkheden
         * @param strMime  aktueel gekozen
         * @return strMime aktuee vorm of nieuwe vorm; als null leeg 
         */
        private static String getMIME(String fn, String[] strarrMime, String strMime) {
		// An existing non-null result short-circuits, so matchingExtension is not evaluated again once
		// something has matched.
		return ( null != strMime )	?  strMime
	    	: 	( null != matchingExtension( fn, strarrMime ) ) ? mimeOf( strarrMime ) : null;
	}

        /**
         * MIME-type bij een array met extenties
         * @param strarrMime extenties
         * @return MIME-type, of null als onbekend
         */
        private static String mimeOf(String[] strarrMime) {
		if ( strarrMime == FEXT_CSS ) return CSS;
		if ( strarrMime == FEXT_HTML ) return HTML;
		if ( strarrMime == FEXT_JPEG ) return JPEG;
		if ( strarrMime == FEXT_GIF ) return GIF;
		if ( strarrMime == FEXT_PDF ) return PDF;
		if ( strarrMime == FEXT_XLS ) return XLS;
		if ( strarrMime == FEXT_CSV ) return CSV;
		if ( strarrMime == FEXT_TEXT ) return TEXT;
		if ( strarrMime == FEXT_PPM ) return PPM;
		if ( strarrMime == FEXT_PNG ) return PNG;
		return null;
	}

}
