/*
 * Stand-in for license.LicenseStatus of the maker's licence library, which no registry serves.
 * Only the state this stand-in ever reports is declared.
 */
package license;

/**
 * State of the licence data.
 */
public enum LicenseStatus {
	/** No licence record was found or accepted. */
	NO_DATA
}
