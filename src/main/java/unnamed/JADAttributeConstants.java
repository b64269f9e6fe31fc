/*
 * Holds two parallel tables of application descriptor attributes: the value at each index belongs
 * to the name at the same index, 28 pairs in all.
 */
package unnamed;

public class JADAttributeConstants {
	/**
	 * Names starting x- describe one application and names starting y- another, each with name,
	 * version, jar URL, jar size and icon entries.
	 */
	public static final String[] JAD_ATTRIBUTE_NAMES = new String[] { "y-ms-uSup", "x-MxDlet-Jar-URL", "y-ProvisionX-Highscore-gameCode", "x-ProvisionX-Highscore-gameCode",
			"x-MxDlet-Vendor", "y-MyDlet-Jar-URL", "x-ms-skPos", "y-ms-dSup", "y-MyDlet-Data-Size", "y-MyDlet-Jar-Size", "y-MyDlet-Vendor", "x-ms-uSup", "x-ms-multiLang",
			"y-MyDlet-1", "x-MxDlet-1", "x-ms-dSup", "y-MyDlet-Icon", "x-MxDlet-Icon", "x-ms-highscoreUpload", "x-MxDlet-Version", "x-ProvisionX-Highscore-portalCode",
			"y-MyDlet-Version", "x-ProvisionX-Highscore-Url", "x-MxDlet-Name", "y-MyDlet-Name", "y-ms-multiLang", "x-MxDlet-Jar-Size", "x-ms-uid" };
	/**
	 * Must keep the same order and length as the names.
	 */
	public static final String[] JAD_ATTRIBUTE_VALUES = new String[] { "2", "vendor_crosspix_motorola_v8_de_en_es_fr_it_pt_v1_0_4_full.jar", "vendorpopa", "vendorpic", "Example Vendor",
			"vendor_marblepop_motorola_v8_de_en_es_fr_it_pt_v1_0_1_full.jar", "0", "2", "4096", "337216", "Example Vendor", "2", "1", "Poppin Panda, /i.png, Game_TST_2P",
			"Crosspix, /i.png, b", "2", "/i.png", "/i.png", "1", "1.0.4", "Example Portal", "1.0.1", "http://scores.vendor.example/connectx/in", "Crosspix", "Poppin Panda", "1",
			"272637", "operatorsJadParamName" };
}
