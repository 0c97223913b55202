/*
 * Describes who signed an app by reading the X.509 certificates in a PackageInfo, and formats that
 * signer for display. The PackageInfo constructor hashes each certificate through CryptoUtility
 * and splits its subject name into fields. The getters turn any empty field into DEFAULT_VALUE,
 * while getCompany, getAddress and log merge several fields and drop repeated ones. CREATOR and
 * writeToParcel carry the seven name, contact and address fields in a fixed order.
 */
package it.evtenor.virit.engine;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.evtenor.virit.utilities.CryptoUtility;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Author implements Parcelable {

	private static final String TAG = "VirIT";
	
	public static final String DEFAULT_VALUE = "-";

	/*++++++++++++++++++++++++++*
	 *+++++ Parcelable Ojb +++++*
	 *++++++++++++++++++++++++++*/
	public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		public Author createFromParcel(Parcel in) {
			return new Author(in);
		}

		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
	/*+++++++++++++++++++++++++++*/

	private String name = "", email = "", companyUnit = "";
	/**
	 * Every field starts as an empty string, which the getters and the merging methods treat as
	 * absent.
	 */
	private String companyName = "", locality = "", state = "", country = "";
	private String sha256 = "";
	
	public Author() {
	}
	
	/**
	 * A null PackageInfo, or one without signatures, leaves every field empty. Each non-null
	 * signature is parsed in turn and overwrites the fields, so with several signers the last
	 * parsable certificate decides the values. A CertificateException is logged and the loop goes
	 * on to the next signature.
	 */
	public Author(PackageInfo pkgInfo) {
		this();
		
		if (pkgInfo != null) {
			// Elenco delle firme
			Signature[] signatures = pkgInfo.signatures;
			
			if (pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
				for (Signature sign : signatures) {
					if (sign != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(sign.toByteArray());
						CertificateFactory cf = null;
						try {
							cf = CertificateFactory.getInstance("X509");
							if (cf != null) {
								X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);
								if (cert != null) {
									sha256 = CryptoUtility.generateSHA256(cert.getEncoded());
									
									Principal subject = cert.getSubjectDN();
									if (subject != null) {
										// The subject is split on ", " and each part is matched by
										// its prefix. For example, "CN=Ann, OU=Dev, O=Acme,
										// L=Rome, ST=Lazio, C=IT" gives name Ann, companyUnit Dev,
										// companyName Acme, locality Rome, state Lazio and country
										// IT. "OU=" never matches the "O=" test, because the
										// second character differs.
										String subjects[] = subject.toString().split(", ");
										for(String aSubject : subjects) {
											if (aSubject.startsWith("CN="))
												name = aSubject.substring(3);
											if (aSubject.startsWith("OU="))
												companyUnit = aSubject.substring(3);
											if (aSubject.startsWith("O="))
												companyName =  aSubject.substring(2);
											if (aSubject.startsWith("L="))
												locality =  aSubject.substring(2);
											if (aSubject.startsWith("ST="))
												state =  aSubject.substring(3);
											if (aSubject.startsWith("C="))
												country =  aSubject.substring(2);
										}
									}
								}
							}
						}
						catch (CertificateException e) {
							Log.e(TAG, "CertificateFactory ERROR: " + e.getMessage() + "\n");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the strings in the same order writeToParcel writes them; changing one order without
	 * the other shifts every field.
	 */
	private Author(Parcel in) {
		this();
		this.name = in.readString();
		this.email = in.readString();
		this.companyUnit = in.readString();
		this.companyName = in.readString();
		this.locality = in.readString();
		this.state = in.readString();
		this.country = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.email);
		dest.writeString(this.companyUnit);
		dest.writeString(this.companyName);
		dest.writeString(this.locality);
		dest.writeString(this.state);
		dest.writeString(this.country);
	}
	
	/**
	 * Name and email are used raw here, so an empty name yields "Autore: " with nothing after it,
	 * while company and address fall back to DEFAULT_VALUE.
	 */
	public String log() {
		String authorString = "Autore: " + this.name;
		
		if (!this.email.equals("")) {
			authorString += " (" + this.email + ")";
		}
		
		authorString += " - " + this.getCompany();
		authorString += " - " + this.getAddress();
		
		return authorString;
	}

	public String getName() {
		return (this.name.equals("")) ? DEFAULT_VALUE : this.name;
	}

	public String getEmail() {
		return (this.email.equals("")) ? DEFAULT_VALUE : this.email;
	}

	public String getCompanyUnit() {
		return (this.companyUnit.equals("")) ? DEFAULT_VALUE : companyUnit;
	}
	
	public String getCompanyName() {
		return (this.companyName.equals("")) ? DEFAULT_VALUE : companyName;
	}
	
	/**
	 * Joins unit and company name with ", ". The unit is skipped when it equals the signer name,
	 * and the company name when it equals the unit. For example, unit "Dev" with company "Acme"
	 * gives "Dev, Acme", and unit "Acme" with company "Acme" gives "Acme".
	 */
	public String getCompany() {
		String company = "";
		
		if (!this.companyUnit.equals("") && !this.companyUnit.equals(this.name))
			company += this.companyUnit;
		if (!this.companyName.equals("") && !companyName.equals(this.companyUnit)) {
			if (!company.equals(""))
				company += ", ";
			company += this.companyName;
		}
		
		return (company.equals("")) ? DEFAULT_VALUE : company;
	}
	
	public String getLocality() {
		return (this.locality.equals("")) ? DEFAULT_VALUE : this.locality;
	}
	
	public String getState() {
		return (this.state.equals("")) ? DEFAULT_VALUE : this.state;
	}
	
	public String getCountry() {
		return (this.country.equals("")) ? DEFAULT_VALUE : this.country;
	}
	
	/**
	 * Builds locality, then state after ", " unless it equals the locality, then country in
	 * brackets unless it equals the state. For example, "Rome", "Lazio", "IT" give "Rome, Lazio
	 * (IT)"; a country alone gives just "IT".
	 */
	public String getAddress() {
		String address = "";
		
		if (!this.locality.equals(""))
			address += this.locality;
		if (!this.state.equals("") && !this.state.equals(this.locality)) {
			if (!address.equals(""))
				address += ", ";
			address += this.state;
		}
		if (!this.country.equals("") && !this.country.equals(this.state)) {
			if (address.equals(""))
				address += this.country;
			else
				address += " (" + this.country + ")";
		}
		
		return (address.equals("")) ? DEFAULT_VALUE : address;
	}
	
	public String getSHA256() {
		return (this.sha256.equals("")) ? DEFAULT_VALUE : this.sha256;
	}
}
