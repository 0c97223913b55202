/*
 * Holds the app's contact details and web link values as public static string constants, with no
 * methods or state.
 */
package it.evtenor.virit.data;

public class Contacts {

	public static final String EMAIL 					= "info@vendor.example";
	public static final String EMAIL_SUPPORT 			= "android@product.example";
	/**
	 * Holds the same value as EMAIL_SUPPORT, but as a separate literal, so changing one leaves the
	 * other unchanged.
	 */
	public static final String EMAIL_COMMUNITYNETWORK 	= "android@product.example";
	public static final String WEBSITE 					= "www.vendor.example";
	public static final String ADDRESS 					= "Sample City - Country";

	public static final String URL_BUY 					= "https://www.vendor.example/italy/ordine_step_1.asp";
	public static final String URL_RENEW 				= "https://www.product-shop.example/ordini/rinnovo_online_01_PRG.asp";

	/**
	 * Equals this code's own package name rather than a full URL; URL_TWITTER through URL_YOUTUBE
	 * likewise hold bare identifiers.
	 */
	public static final String URL_GOOGLE_PLAY 			= "it.evtenor.virit";
	public static final String URL_GOOGLE_PLAY_SHORT 	= "http://goo.gl/5pS7wb";
	public static final String URL_TWITTER 				= "ProductExplorer";
	public static final String URL_FACEBOOK 			= "productexplorer";
	public static final String URL_LINKEDIN 			= "LINKEDIN_COMPANY_ID";
	public static final String URL_YOUTUBE 				= "VendorChannel";
	public static final String FACEBOOK_ID 				= "FACEBOOK_PAGE_ID";
}
