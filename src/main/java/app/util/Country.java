package app.util;

/**
 * 
 * Java Enumeration that represents different Countries
 * 
 * 
 **/

public enum Country {

  /**
   * Each constant's name is its code, so renaming one changes what translate matches and getCode
   * returns.
   */
  NL("Nederland"), BE("Belgi\u00eb"), LU("Luxembourg"), 			// Benelux countries		
  FR("France"), AD("Andorra"), ES("Espa\u00f1a"), PT("Portugal"), DE("Deutschland"), AT("\u00d6sterreich"),
  LI("Liechtenstein"), CH("Schweiz"), IT("Italia"),
  UK("United Kingdom"), IE("Ireland"), IS("Iceland"),
  DK("Denmark"), NO("Norway"), SE("Sweden"), FI("Finland"), 				// Scandinavia
  EE("Estonia"), LT("Lithuania"), LV("Lietuva"), 				// Baltic countries
  PO("Polska"), CZ("\u010cesk\u00e1 republika"), SK("Slovakia"), HU("Hungary"), 		// Central Europe
  SI("Slovenia"), HR("Croatia"), RS("Serbia"),					// Balkan states
  AL("Albania"), GR("Greece"), MC("Macedonia"), BG("Bulgaria"), 
  RO("Romania"), MD("Molodva"), UA("Ukraine"), BY("Belarus"), RU("Russia"), 		// Eastern Europe	
  CA("Canada"), US("United States"), 						// North America
  MX("Mexico"), 									// Middle America
  BR("Brazil"), AR("Argentina"), CL("Chile"), 					// South America
  NZ("New Zealand"), AU("Australia"),						// Australasia
  TH("Thailand"), PH("Philippines"), JP("Japan"), CN("China"),
  IN("India"), IL("Israel"), ZA("South Africa");
  
  
  
  // Reference to all values
  private static final ImmutableList2<Country>	ALL = ImmutableList2.of(values());
   
  
  // State of the Country
  private final String displayName;
  
  
  // ############ METHODS ############
  
  /**
   * Translate 2 letter short String to country name
   * @param code 2 letter String corresponding to a Country
   * @return corresponding country name
   */
  public static String translate(String code){
    String value = code;
    
    // Linear, case-sensitive scan; an unknown code, lowercase "nl" or null is returned unchanged.
    for(Country country : ALL){
      if(country.getCode().equals(code)){
	value = country.getDisplayName();
	break;
      }
    }
    
    return value;
  }
  
  Country(String displayName){
    this.displayName = displayName;
  }
  
  public String getDisplayName() {
    return this.displayName;
  }
  
  /**
   * Get the code for this Country
   * @return Country code
   */
  public String getCode(){
    // The constant's name, e.g. "NL".
    return Country.this.name();
  }
  
  
  @Override
  public String toString() {
    // e.g. "NL : Nederland".
    return getCode() + " : " + getDisplayName();
  }
  
}
