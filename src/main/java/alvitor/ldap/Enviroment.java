/*
 * Holds LDAP connection settings as a plain mutable object: each setter stores its argument
 * unchanged and the matching getter returns it, with no validation or derived values. Unset String
 * properties read back as null and the boolean as false, so callers must handle missing values
 * themselves.
 */
package alvitor.ldap;

/**
 * Enviroment class
 * 
 * It's used for specifying LDAP properties. 
 */
 
public class Enviroment  {
    
    private String startingPoint      = null;
    
    private String dnsURL             = null;
    
    /**
     * Starts as false until setAutoritative is called; being primitive, its getter never returns
     * null, unlike the String properties.
     */
    private boolean autoritative      = false;
    
    private String referral      = null;

    private String securityProtocol   = null;
    
    private String securityAuthentication = null;

    /**
     * Has no initializer but, as a field, still starts as null like the others.
     */
    private String securityUser;
    
    private String securityCredential = null;

    private String language      = null;
    
    /**
     * Static, so one value is shared by every instance; it starts false and, lacking an access
     * modifier, is reachable only within this package.
     */
    static boolean enabled;
  
    /**
     * Setters accept null and overwrite any earlier value.
     */
    public void setStartingPoint(String _startingPoint ) {
	this.startingPoint = _startingPoint ;
    }

    public void setDnsURL (String _dnsURL) {
	this.dnsURL = _dnsURL ;
    }

    public void setAutoritative(boolean _autoritative) {
	this.autoritative = _autoritative;
    }

    public void setReferral(String _referral) {
	this.referral = _referral;
    }

    public void setSecurityProtocol(String _securityProtocol) {
	this.securityProtocol = _securityProtocol;
    }

    public void setSecurityUser(String _securityUser) {
	this.securityUser = _securityUser;
    }

    public void setSecurityAuthentication(String _securityAuthentication) {
	this.securityAuthentication = _securityAuthentication;
    }

    public void setSecurityCredential(String _securityCredential) {
	this.securityCredential = _securityCredential;
    }

    public void setLanguage(String _language) {
	this.language = _language;
    }
  
    public String getStartingPoint() {
	return startingPoint ;
    }

    public String getDnsURL() {
	return dnsURL;
    }

    public boolean getAutoritative() {
	return autoritative;
    }

    public String getReferral() {
	return referral;
    }

    public String getSecurityProtocol() {
	return this.securityProtocol;
    }
    
    public String getSecurityUser() {
	return this.securityUser;
    }

    public String getSecurityAuthentication() {
	return this.securityAuthentication;
    }

    public String getSecurityCredential() {
	return this.securityCredential;
    }

    public String getLanguage() {
	return this.language;
    }

}
