package com.atinternet.tag;

import ad.nugg.android.NuggAdAlerts;
import ad.nugg.android.NuggAdPrediction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class ATParams
 * @see Class which to store hits params
 */
public class ATParams extends LinkedHashMap<String, String> {

    protected int countProducts() {
        return 0;
    }

    /**
     * @class BackgroundType
     * @see Types of background modes (enable background tasks)
     */
    public enum BackgroundType {
        NONE,
            TASK
    }

    /**
     * @class Network
     * @see Network status available
     */
    public static class Network {
        public static final String OFF_LINE = "offline";
        public static final String WIFI     = "wifi";
        public static final String GSM      = "gsm";
    }

    public static final class KEY {
        public static String LNG              = "lng";
        public static String MDL              = "mdl";
        public static String OS               = "os";

        public static String CN               = "cn";
        public static String APVR             = "apvr";
        public static String IDCLIENT         = "idclient";
        public static String S2               = "s2";
        public static String S                = "s";
        public static String P                = "p";
        public static String PID              = "pid";
        public static String PC               = "pchap";
        public static String PD               = "pidt";
        public static String NA               = "na";
        public static String HL               = "hl";
        public static String XTO              = "xto";
        public static String X                = "x";
        public static String F                = "f";
        public static String MC               = "mc";
        public static String NP               = "np";
        public static String CLIC             = "clic";
        public static String TYPE             = "type";

        public static String ATI              = "ati";
        public static String ATC              = "atc";
        public static String PUB              = "pub";

        public static String PLYR             = "plyr";
        public static String A                = "a";
        public static String R                = "rfsh";
        public static String M1               = "m1";
        public static String M3               = "m3";
        public static String M4               = "m4";
        public static String M5               = "m5";
        public static String M6               = "m6";
        public static String M7               = "m7";
        public static String M8               = "m8";

        public static String IDC              = "idcart";
        public static String CMD              = "cmd";
        public static String ROIMT            = "roimt";
        public static String MTHT             = "mtht";
        public static String MTTTC            = "mtttc";
        public static String FP               = "fp";
        public static String FPHT             = "fpht";
        public static String TAX              = "tax";
        public static String MP               = "mp";
        public static String DL               = "dl";
        public static String ST               = "st";
        public static String NEWCUS           = "newcus";
        public static String PCD              = "pcd";
        public static String PDT              = "pdt";
        public static String QTE              = "qte";
        public static String MT               = "mt";
        public static String DSC              = "dsc";
        public static String DSCHT            = "dscht";
        public static String PCODE            = "pcode";

        public static String INT              = "INT";
        public static String CLICTYPE_N       = "N";
        public static String CLICTYPE_T       = "T";
        public static String CLICTYPE_S       = "S";
        public static String CLICTYPE_A       = "A";

        public static String MEDIATYPE_AUDIO  = "audio";
        public static String MEDIATYPE_VIDEO  = "video";
        public static String MEDIATYPE_ANIMATION  = "animation";

        public static String MEDIASOURCE_INT  = "int";
        public static String MEDIASOURCE_EXT  = "ext";

        public static String ID_COMMANDC      = "ID_COMMANDC";
        public static String PRODUCT_NAME     = "PRODUCT_NAME";
        public static String QUANTITY         = "QUANTITY";
        public static String PRICE            = "PRICE";
        public static String PRICE_TAXES      = "PRICE_TAXES";
        public static String TAXES            = "TAXES";
        public static String DS               = "DS";
        public static String DSCC             = "DSCC";
        public static String DISCOUNT_CODE    = "DISCOUNT_CODE";
        public static String O                = "o";

        public static String LATITUDE         = "gy";
        public static String LONGITUDE        = "gx";

        public static String MFMD             = "mfmd";

        public static String STC              = "stc";

        public static String AN               = "an";
        public static String AT               = "at";
        public static String AC               = "ac";

        public static String RES              = "r";

        public static String PTY              = "ptype";

        public static String FLD              = "fld";

        public static String LCH              = "lch";

        public static String REF              = "refstore";
        public static String DSLU             = "dslu";
    }

    /**
     * @class clicType
     * @see Action type for {@link ATParams#xt_click(String, String, ATParams.clicType)}
     */
    public enum clicType {
        navigation  (0),
            download(1),
            exitPage(2),
            action  (3);

        private int value;

        public String getStrValue() {
            // Maps each click type to a one-letter code, for example download to "T" and exitPage
            // to "S".
            switch (value){
                case 0 :
                    return KEY.CLICTYPE_N;
                case 1 :
                    return KEY.CLICTYPE_T;
                case 2 :
                    return KEY.CLICTYPE_S;
                case 3 :
                    return KEY.CLICTYPE_A;
                default :
                    return "";
            }
        }

        public int getIntValue() { return value; }

        clicType(int value) { this.value = value; }
    }

    /**
     * @class mediaType
     * @see Media type for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaType {
        mediaTypeAudio(0),
            mediaTypeVideo(1),
            mediaTypeAnimation(2);

        private int value;

        public int getIntValue() {
            return value;
        }

        public String getStrValue() {
            switch (value){
                case 0 :
                    return KEY.MEDIATYPE_AUDIO;
                case 1 :
                    return KEY.MEDIATYPE_VIDEO;
                case 2 :
                    return KEY.MEDIATYPE_ANIMATION;
                default :
                    return "";
            }
        }

        mediaType(int value) {

            this.value = value;
        }
    }

    /**
     * @class mediaAction
     * @see Action type for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaAction {
        Play,
            Pause,
            Stop,
            Forward,
            Backward,
            Share,
            Email,
            Favor,
            DownloadAct,
            Move,
            Info,
            Perso,
            Refresh
    }

    /**
     * @class mediaQuality
     * @see Media quality for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaQuality {
        quality22khz(1),
            quality44khz(2),
            quality32khz(3),
            quality70khz(4);

        private int value;

        public String getValue() {
            return String.valueOf(value);
        }

        mediaQuality(int value) { this.value = value; }
    }

    /**
     * @class mediaStream
     * @see Media stream for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaStream {
        mediaStream64kpbs(1),
            mediaStream128kpbs(2),
            mediaStream160kpbs(3),
            mediaStream192kpbs(4),
            mediaStream224kpbs(5),
            mediaStream256kpbs(6),
            mediaStream320kpbs(7),
            mediaStream22kpbs(8),
            mediaStream96kpbs(9),
            mediaStream112kpbs(10),
            mediaStream300kpbs(11),
            mediaStream500kpbs(12),
            mediaStream1000kpbs(13);

        private int value;

        public String getValue() { return String.valueOf(value); }

        mediaStream(int value) { this.value = value; }
    }

    /**
     * @class mediaSource
     * @see Media source for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaSource {
        sourceInt(0),
            sourceExt(1);

        private int value;

        public String getValue() {
            switch (value) {
                case 0 :
                    return KEY.MEDIASOURCE_INT;
                case 1 :
                    return KEY.MEDIASOURCE_EXT;
                default:
                    return "";
            }
        }

        mediaSource(int value) { this.value = value; }
    }

    /**
     * @class mediaExtension
     * @see Media extension for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaExtension {
        mp3(1),
            wma(2),
            wav(3),
            aiff(4),
            aac(5),
            mpeg(6),
            flv(7),
            swf(8),
            mp4(9),
            avi(10),
            mkv(11),
            wmv(12),
            mp3G(13),
            rm(14),
            rmvb(15),
            mov(16),
            ogg(17);

        private int value;

        public String getValue() {
            return String.valueOf(value);
        }

        mediaExtension(int value) {
            this.value = value;
        }
    }

    /**
     * @class mediaSourceType
     * @see Media source type for {@link ATParams#xt_rm(mediaType,String,String,String,mediaAction,String,String,mediaQuality,mediaStream,mediaSource,boolean,String,mediaExtension)}
     */
    public enum mediaSourceType {
        clip,
            live
    }

    private Timer       m_oTimer         = null;
    private TimerTask   m_oTask          = null;
    public ArrayList<ATProductElement> arrProduct = new ArrayList<ATProductElement>();

    /**
     *  @see Set the network status
     *  @param status set the Network status
     */
    public void setNetwork(String status) {
        put(KEY.CN, status);
    }

    /**
     *  @see Set the network status
     */
    public void setNetwork(ATTag.OfflineMode offlineMode, ATReachability.NetworkStatus status) {
        try {
            // OfflineModeAlways forces "offline" whatever the reachability. A status matching none
            // of the branches leaves any earlier "cn" value unchanged.
            if(offlineMode == ATTag.OfflineMode.OfflineModeAlways)
                setNetwork(ATParams.Network.OFF_LINE);
            else if (status == ATReachability.NetworkStatus.ReachableViaWiFi)
                setNetwork(ATParams.Network.WIFI);
            else if (status == ATReachability.NetworkStatus.ReachableViaWWAN)
                setNetwork(ATParams.Network.GSM);
            else if(status == ATReachability.NetworkStatus.NotReachable)
                setNetwork(ATParams.Network.OFF_LINE);
        } catch (Throwable t) {
            Log.d(LOG_TAG,"Unable to get wifi state");
        }
    }

    /**
     *  @see Set the network status
     */
    public void setNetwork(ATReachability.NetworkStatus status) {
        try {
            // A status matching none of the branches leaves any earlier "cn" value unchanged.
            if (status == ATReachability.NetworkStatus.ReachableViaWiFi)
                setNetwork(ATParams.Network.WIFI);
            else if (status == ATReachability.NetworkStatus.ReachableViaWWAN)
                setNetwork(ATParams.Network.GSM);
            else if(status == ATReachability.NetworkStatus.NotReachable)
                setNetwork(ATParams.Network.OFF_LINE);
        } catch (Throwable t) {
            Log.d(LOG_TAG,"Unable to get wifi state");
        }
    }

    /**
     *  @see Set the amount of discount with taxes
     *  @param dsc              set the amount of discount including taxes
     *  @param dscht            set the amount of discount excluding taxes
     */
    public void setDiscountWithTaxes(String dsc, String dscht) {
        // A decimal comma becomes a dot, so "12,50" is sent as "12.50". A null argument throws
        // NullPointerException before anything is stored.
        put(KEY.DSC, dsc.replace(',','.'));
        put(KEY.DSCHT, dscht.replace(',','.'));
    }

    /**
     *  @see Set the type of click
     *  @param typeIn           type of click (navigation, download, Exit page, Action)
     */
    public void setClic(clicType typeIn) {
        put(KEY.CLIC, typeIn.getStrValue());
    }

    /**
     * @see Set the variable involved in the measurement of prepared pages of a context survey
     *  @param idCritera        Identifier of descriptive variable number
     *  @param valueCritera     Value of the descriptive variable
     */
    public void setCustomCritera(String idCritera, String valueCritera) {
        // The key is the prefix plus the given id, so id "3" gives key "x3". Calls with the same
        // id overwrite each other.
        put(ATParams.KEY.X + idCritera, valueCritera);
    }

    /**
     * @see Set the values of fields in forms
     *  @param idFormCritera    Identifier of descriptive variable number
     *  @param valueForm        Value of the form field
     */
    public void setCustomForm(String idFormCritera, String valueForm) {
        // With id "3" the key becomes "f3". Calls with the same id overwrite each other.
        put(ATParams.KEY.F + idFormCritera, valueForm);
    }

    /**
     *  @see Set the way to do the delivery.
     * @param delivery    The way to do the delivery
     */
    public void setDelivery(String delivery) { put(ATParams.KEY.DL, delivery); }

    /**
     *  @see Set the level 2 (which corresponds to the "site")
     *  @param level2 The level 2 (which corresponds to the site)
     */
    public void setLevel2(String level2) {
        put(ATParams.KEY.S2, level2);
    }

    /**
     *  @see Has been set the level 2
     */
    public boolean hasLevel2(){return containsKey(ATParams.KEY.S2);}

    /**
     * @see Set type of action on a media
     * @param action Type of action {@link ATParams#mediaAction}
     */
    public void setMediaAction(mediaAction action){
        // The constant name is lowercased, so DownloadAct is sent as "downloadact".
        put(KEY.A, action.toString().toLowerCase());
    }

    /**
     * @see Set the full time lectures
     * @param refresh Full time lectures
     */
    public void setMediaRefresh(String refresh){
        put(KEY.R, refresh);
    }

    /**
     * @see Set the duration of the media
     * @param duration Duration in seconds
     */
    public void setMediaDuration(String duration){
        put(KEY.M1, duration);
    }

    /**
     * @see Set the data rate of the media
     * @param stream Data rate in kbps {@link mediaStream}
     */
    public void setMediaStream(mediaStream stream){
        // Sends the stream index, not the rate. mediaStream22kpbs is sent as "8".
        put(KEY.M4, stream.getValue());
    }

    /**
     * @see Set the player ID
     * @param identity Player ID
     */
    public void setMediaPlayerIdentity(String identity){
        put(KEY.PLYR, identity);
    }

    /**
     * @see Set the quality of the media
     * @param quality Quality of the media in khz are more accurately the sampling frequency of the rm_kilohertz, defined by a predefined list of index ({@link ATParams#mediaQuality})
     */
    public void setMediaQuality(mediaQuality quality){
        // Sends the index from the mediaQuality enum, not a frequency. quality22khz is sent as "1"
        // and quality70khz as "4".
        put(KEY.M3, quality.getValue());
    }

    /**
     * @see Set media size for equipment (Reader and category of media type Video and Animation)
     * @param size Media size in pixels
     */
    public void setMediaSize(String size){
        put(KEY.M7, size);
    }

    /**
     * @see Set the mediasource (Reader and media of category Audio and Video)
     * @param source Source of the media
     */
    public void setMediasource(mediaSource source){
        put(KEY.M5, source.getValue());
    }

    /**
     * @see Set the type of media stream Reader
     * @param type Type of media stream Reader
     */
    public void setMediaStreamType(mediaSourceType type){
        // Sends the enum name as is, so "clip" or "live".
        put(KEY.M6, type.toString());
    }

    /**
     * @see Set the media type
     * @param type Media type
     */
    public void setMediaType(mediaType type){
        put(KEY.TYPE, type.getStrValue());
    }

    /**
     * @see Set the media extension
     * @param extension Format the media
     */
    public void setMediaExtension(mediaExtension extension){
        // Sends the extension index. mp3 is sent as "1" and ogg as "17".
        put(KEY.M8, extension.getValue());
    }

    /**
     * @see Set if this is a new customer
     *  @param newCustomer     A new customer
     */
    public void setNewCustomer(boolean newCustomer) {
        // The flag is sent as "1" or "0".
        put(KEY.NEWCUS, newCustomer ? "1" : "0");
    }

    /**
     * @see Set the cart ID
     *  @param cartId Cart ID
     */
    public void setCartId(String cartId) {
        put(KEY.IDC, cartId);
    }

    /**
     * @see Set the order ID
     *  @param orderId Order ID
     */
    public void setOrderId(String orderId) {
        put(KEY.CMD, orderId);
    }

    /**
     * @see Set amount of income
     *  @param price Amount of income
     */
    public void setOrderPrice(String price) {
        put(KEY.ROIMT, price.replace(',','.'));
    }

    /**
     * @see Set the amount turnover excluding VAT or excluding tax
     *  @param priceWithoutTaxes Price without taxes
     */
    public void setOrderPriceWithoutTaxes(String priceWithoutTaxes) {
        put(KEY.MTHT, priceWithoutTaxes.replace(',','.'));
    }

    /**
     * @see Set the the amount turnover including VAT or including tax
     *  @param priceWithTaxes Price with taxes
     */
    public void setOrderPriceWithTaxes(String priceWithTaxes) {
        put(KEY.MTTTC, priceWithTaxes.replace(',','.'));
    }

    /**
     * @see Set the page name.
     *  @param page Page name
     */
    public void setPage(String page) {
        put(KEY.P, page);
    }

    /**
     * @see Set the page ID
     *  @param pageID Page ID
     *  @param pageChapter Page chapter
     *  @param pageDate Page date
     */
    public void setPageID(String pageID, String pageChapter, String pageDate) {
        put(KEY.PID, pageID);
        put(KEY.PC, pageChapter);
        put(KEY.PD, pageDate);
    }

    /**
     * @see Set the payment method.
     *  @param paymentMethod Payment method
     */
    public void setPaymentMethod(String paymentMethod) {
        put(KEY.MP, paymentMethod);
    }

    /**
     * @see Set the promotion code
     *  @param promotionCode Promotion code
     */
    public void setPromotionCode(String promotionCode) {
        put(KEY.PCD, promotionCode);
    }

    /**
     * @see Set the keywords used by visitors to access a page of your site via a search engine
     *  @param keywords Keywords
     *  @param number Number
     */
    public void setSearchEngineKeywords(String keywords, String number) {
        put(KEY.MC, keywords);
        put(KEY.NP, number);
    }

    /**
     * Set the amount of shipping with taxes
     * @param shippingWithoutTaxe     Amount of shipping excluding taxes
     * @param shippingWithTaxes       Amount of shipping including taxes
     */
    public void setShippingCostWithoutTaxe(String shippingWithoutTaxe, String shippingWithTaxes) {
        // The with-taxes amount (second argument) goes to "fp" and the without-taxes amount (first
        // argument) to "fpht". Commas become dots as in the other amounts.
        put(KEY.FP,  shippingWithTaxes.replace(',','.'));
        put(KEY.FPHT,  shippingWithoutTaxe.replace(',','.'));
    }

    /**
     * @see Set the status of the order
     *  @param status Status of the order
     */
    public void setStatus(String status) {
        put(KEY.ST, status);
    }

    /**
     * @see Set the amount of taxes for the purchased amount
     *  @param taxes Amount of taxes
     */
    public void setTaxes(String taxes) {
        put(KEY.TAX,  taxes.replace(',','.'));
    }

    /**
     * @see Set variables involved in statistical reporting of user path after viewing an HTML page
     * @param id    Identifier of the descriptive variable
     * @param value Value of criterion
     */
    public void setCustomOrderCritera(String id, String value) {
        // With id "2" the key becomes "o2".
        put(KEY.O + id, value);
    }

    /**
     * Set the type of RM (audio, video or animation) readers in HTML pages
     * @param type Type of criterion (audio, video, animation)
     */
    public void setType(String type) { put(KEY.TYPE, type); }

    /**
     * @see Set the geolocation data, enabling you to create a map.
     * @param lat       Value of latitude
     * @param ln        Value of longitude
     */
    public void setLocation(double lat, double ln) {
        // Double.toString uses exponent notation below 0.001 in magnitude, so 0.0001 is sent as
        // "1.0E-4".
        put(KEY.LATITUDE, Double.toString(lat));
        put(KEY.LONGITUDE, Double.toString(ln));
    }

    /**
     * @see Set identifies a visitor
     * @param isNumericOrTextual mode of the visitor identifier transmission
     * @param id identifier
     * @param visitorCategory Category to which the visitor
     */
    public void setVisitorIdentified(Boolean isNumericOrTextual, String id, String visitorCategory) {
        // The Boolean is unboxed, so null throws NullPointerException. true stores the id under
        // "an" and false under "at". Calls on the same object can leave both keys set.
        if(isNumericOrTextual)
            put(KEY.AN, id);
        else
            put(KEY.AT, id);
        put(KEY.AC, visitorCategory);
    }

    /**
     * @see Set custom tree
     * @param tree Value of tree
     */
    public void setCustomTree(String tree) {
        put(KEY.PTY, tree);
    }

    /**
     * @see Set data about an internal campaign of type banner
     *  @param showOrClick						Display or click or campaign
     *	@param intOrExt							Internal or External
     * 	@param idCampaign 						Identifier of the campaign
     * 	@param creation 						Identifier of a creating
     * 	@param variant 							The creation variant
     * 	@param format 							Format of the ad
     * 	@param adEmplacement					The area in which the banner is located
     * 	@param adEmplacementDetail 				Detail concerning the location of the banner
     * 	@param annonceur						The Advertiser
     * 	@param idProduct					Identifier of product
     */
    public void xt_ad(boolean showOrClick, boolean intOrExt, String idCampaign, String creation,
                      String variant, String format, String adEmplacement, String adEmplacementDetail,
                      String annonceur, String idProduct) {
        // Sets type "AT" and an empty page. The empty page overwrites any page set earlier and is
        // then left out of the query by toString. xt_ad_noat leaves type and page untouched.
        setType("AT");
        setPage("");
        xt_ad_sub(showOrClick, intOrExt, idCampaign, creation, variant, format, adEmplacement, adEmplacementDetail, annonceur, idProduct);
    }

    /**
     * @see Set data about an Internal or External campaign of type banner
     *  @param showOrClick						Display or click or campaign
     *	@param intOrExt							Internal or External
     * 	@param idCampaign 						Identifier of the campaign
     * 	@param creation 						Identifier of a creating
     * 	@param variant 							The creation variant
     * 	@param format 							Format of the ad
     * 	@param adEmplacement					The area in which the banner is located
     * 	@param adEmplacementDetail 				Detail concerning the location of the banner
     * 	@param annonceur						The Advertiser
     * 	@param idProduct					Identifier of product
     */
    public void xt_ad_noat(boolean showOrClick, boolean intOrExt, String idCampaign, String creation,
                           String variant, String format, String adEmplacement, String adEmplacementDetail,
                           String annonceur, String idProduct) {
        xt_ad_sub(showOrClick, intOrExt, idCampaign, creation, variant, format, adEmplacement, adEmplacementDetail, annonceur, idProduct);
    }

    /**
     * @see Sub function for xt_ad
     *  @param showOrClick						Display or click or campaign
     *	@param intOrExt							Internal or External
     * 	@param idCampaign 						Identifier of the campaign
     * 	@param creation 						Identifier of a creating
     * 	@param variant 							The creation variant
     * 	@param format 							Format of the ad
     * 	@param adEmplacement					The area in which the banner is located
     * 	@param adEmplacementDetail 				Detail concerning the location of the banner
     * 	@param annonceur						The Advertiser
     * 	@param idProduct					    Identifier of product
     */
    private void xt_ad_sub(boolean showOrClick, boolean intOrExt,  String idCampaign, String creation, String variant, String format, String adEmplacement,
                           String adEmplacementDetail, String annonceur, String idProduct ){

        // Build the ati or atc string
        StringBuilder sb= new StringBuilder();
        // An internal campaign is written as "INT-campaign-format||product", for example
        // "INT-12-banner||p7". Creation, variant, location, detail and advertiser are not used
        // here.
        if (intOrExt) {
            sb.append(KEY.INT)
                .append("-")
                .append(emptyIfNull(idCampaign))
                .append("-")
                .append(emptyIfNull(format))
                .append("||")
                .append(emptyIfNull(idProduct));

        } else {
            // An external campaign is written as seven dash-separated fields starting with the pub
            // prefix, for example "pub-c1-cr-v2-728x90-top-left-adv". The product identifier is
            // not used here.
            sb.append(KEY.PUB);
            sb.append('-');
            sb.append(emptyIfNull(idCampaign));
            sb.append('-');
            sb.append(emptyIfNull(creation));
            sb.append('-');
            sb.append(emptyIfNull(variant));
            sb.append('-');
            sb.append(emptyIfNull(format));
            sb.append('-');
            sb.append(emptyIfNull(adEmplacement));
            sb.append('-');
            sb.append(emptyIfNull(adEmplacementDetail));
            sb.append('-');
            sb.append(emptyIfNull(annonceur));
        }


        // Set the parameter
        if (showOrClick) {
            // A display writes the campaign string under the impression key, and a click writes it
            // under the click key. Calling both ways on one object sets both keys.
            put(KEY.ATI, sb.toString());
        } else {
            put(KEY.ATC, sb.toString());
        }
    }

    /**
     * @see  Pass your product object
     * @param prod The product object to be added (see {@link com.atinternet.tag.ATProductElement})
     */
    public void xt_addProduct(ATProductElement prod) {

        arrProduct.add(prod);

    }

    /**
     * @see Send data about an action on your pages using two variables to qualify the click .
     * @param level2    Level 2 (which corresponds to the "site".
     * @param clickName The name of the item clicked, may be a page.
     * @param clickType The type of action associated with the click.
     */
    public void xt_click(String level2, String clickName, clicType clickType) {
        setLevel2(level2);
        put(ATParams.KEY.P, clickName);
        setClic(clickType);
    }

    /**
     * @see Measure streaming broadcasts (audio and video readers) .
     * @param mediaTp Media type
     * @param level2 Level 2 (which corresponds to "site")
     * @param playerId Player ID
     * @param mediaName Media name
     * @param mediaAct Type of action {@link ATParams#mediaAction}
     * @param refreshTime Full time lectures
     * @param mediaDuration Duration in seconds
     * @param mediaQlt Quality of the media in khz ({@link mediaQuality})
     * @param mediaStr Data rate in kbps {@link mediaStream}
     * @param mediaSrc Media source
     * @param liveOrClip Live or clip
     * @param mediaSize Media size
     * @param mediaExt Media extension
     */
    public void xt_rm(final mediaType mediaTp, final String level2, final String playerId, final String mediaName, final ATParams.mediaAction mediaAct,
                      final String refreshTime, final String mediaDuration, final mediaQuality mediaQlt, final mediaStream mediaStr, final mediaSource mediaSrc,
                      final boolean liveOrClip, final String mediaSize, final mediaExtension mediaExt) {
        setMediaType(mediaTp);
        setLevel2(level2);
        setMediaPlayerIdentity(playerId);
        setPage(mediaName);
        setMediaAction(mediaAct);
        setMediaSize(mediaSize);
        setMediaRefresh(refreshTime);
        setMediaDuration(mediaDuration);
        setMediaQuality(mediaQlt);
        setMediaStream(mediaStr);
        setMediasource(mediaSrc);
        setMediaStreamType(liveOrClip ? ATParams.mediaSourceType.live: ATParams.mediaSourceType.clip);
        setMediaExtension(mediaExt);

        // Refresh period in milliseconds, at least 5 seconds
        double refreshPeriod = 0;
        try {
            // Turns the refresh period in seconds into milliseconds, with a floor of 5 seconds.
            // "3" or "-1" gives 5000 and "12" gives 12000. A null or non-numeric value makes
            // parseInt throw, and refreshPeriod then stays 0.
            refreshPeriod = Math.floor(Integer.parseInt(refreshTime)) < 5 ? 5000 : Math.floor(Integer.parseInt(refreshTime))*1000;
        } catch(Throwable t) {}

        // A zero period means refreshTime could not be parsed. In that case no timer is created,
        // scheduled or cancelled, even for Pause or Stop.
        if(refreshPeriod != 0) {

            TimerTask mUpdateTimeTask = new TimerTask() {
                public void run() {
                    // The repeated hit re-sends every media parameter with the action forced to
                    // Refresh. Because Refresh is neither Play, Pause nor Stop, this nested call
                    // never schedules or cancels the timer. The task then sends through
                    // xt_sendTag, so any pending NuggAd or TV tracking step also applies to each
                    // refresh.
                    xt_rm(mediaTp, level2, playerId, mediaName, mediaAction.Refresh, refreshTime, mediaDuration, mediaQlt, mediaStr, mediaSrc, liveOrClip, mediaSize, mediaExt);
                    xt_sendTag();
                }
            };

            // The timer is created lazily and shared by every xt_rm call on this object.
            if (m_oTimer == null)
                m_oTimer = new Timer();


            // Only Play starts periodic refresh hits. The first one fires one period after the
            // call and then repeats at a fixed rate on the timer's own thread. A new Play replaces
            // the task of the previous one.
            if(mediaAct == mediaAction.Play) {
                if (m_oTask != null)
                    m_oTask.cancel();
                m_oTask = mUpdateTimeTask;
                m_oTimer.scheduleAtFixedRate(mUpdateTimeTask, (long) refreshPeriod, (long) refreshPeriod);
            }
            else if(mediaAct == mediaAction.Pause || mediaAct == mediaAction.Stop) {
                // A cancelled java.util.Timer cannot accept new tasks, so the reference is
                // cleared. The next Play then builds a fresh Timer. Cancelling also stops every
                // task scheduled by earlier Play calls on this object.
                m_oTimer.cancel();
                m_oTimer=null;
            }
        }
    }

    /************************************************
     *                                              *
     *                    Nugg.ad                   *
     *                                              *
     ***********************************************/

    private boolean nuggAdRequestPending  = false;
    private NuggAdPrediction.Content nuggAdRequestContent;
    private NuggAdPrediction.Style nuggAdRequestStyle;
    private NuggAdPrediction prediction;


    private ATParams currentParams;
    private Context context;
    /**
     @see Set NuggAd parameters and send tag.
     Basic use is to set the content and style of the NuggAd using the appropriate constants.
     @param content The content constant from NuggAdPrediction.Content
     @param style The style constant from NuggAdPrediction.Style
     @param prediction Implement custom use of NuggAdPrediction
     */
    public void askNuggAd(NuggAdPrediction.Content content, NuggAdPrediction.Style style, NuggAdPrediction prediction) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstNuggAdRequest = prefs.getBoolean("isFirstNuggAdRequest", true);
        // On the very first request the disclaimer is shown and the flag is stored as false. No
        // prediction is recorded, so that call leaves nothing pending and the next send goes out
        // without NuggAd data. apply() writes the flag asynchronously.
        if (isFirstNuggAdRequest) {
            NuggAdAlerts.showDisclaimerDialog(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("isFirstNuggAdRequest", false);
            edit.apply();
        } else {
            // Records what to request and marks the request as pending, so xt_sendTag routes
            // through makeNuggAdTreatments. The receiver listens for the "NuggAdRequestIsOver"
            // local broadcast.
            this.prediction = prediction;
            nuggAdRequestPending = true;
            nuggAdRequestContent = content;
            nuggAdRequestStyle = style;
            LocalBroadcastManager.getInstance(context).registerReceiver(waitForNuggAdResult,
                    new IntentFilter("NuggAdRequestIsOver"));
        }

    }

    private BroadcastReceiver waitForNuggAdResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // A missing "notification" extra counts as a failure. On failure the hit is still
            // sent, only without NuggAd data.
            int notification = intent.getIntExtra("notification", ATTag.NotificationType.NUGGADREQUEST_FAILURE.ordinal());
            // The pending flag is cleared before anything else. Any later xt_sendTag on this
            // object then sends directly, whatever happens below.
            nuggAdRequestPending = false;

            if (notification == ATTag.NotificationType.NUGGADREQUEST_SUCCESS.ordinal()) {

                String jsonDataNuggAd = intent.getStringExtra("data");
                if (jsonDataNuggAd != null && !jsonDataNuggAd.isEmpty()) {
                    String xtcustom;
                    // NuggAd data is nested under "nuggad" inside any JSON already held in "stc".
                    // For example, {"a":1} becomes {"a":1,"nuggad":{...}}.
                    if (currentParams.get("stc") != null && !currentParams.get("stc").isEmpty()) {
                        String jsonDataExisting = currentParams.get("stc");
                        try {
                            JSONObject json = new JSONObject(jsonDataExisting);
                            json.put("nuggad", new JSONObject(jsonDataNuggAd));
                            xtcustom = json.toString();
                        } catch (JSONException e) {
                            xtcustom = "";
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("nuggad", new JSONObject(jsonDataNuggAd));
                            xtcustom = json.toString();
                        } catch (JSONException e) {
                            xtcustom = "";
                            e.printStackTrace();
                        }
                    }
                    if (!xtcustom.isEmpty()) {
                        currentParams.put("stc", xtcustom);
                    }

                }
            }

            // When TV tracking is also pending, it runs next and its own receiver sends the hit.
            // Otherwise the hit is sent here. Either way this receiver unregisters itself
            // afterwards, so each registration handles one result.
            if (tvTrackingRequestPending) {
                makeTVTrackingTreatments();
            } else {
                ATTag.tagPage(currentParams);
                ATTag.getINSTANCE().computeLastSendTime();

            }

            // Unregister the receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

        }
    };

    /************************************************
     *                                              *
     *                   TVTracking                 *
     *                                              *
     ************************************************/

    private boolean tvTrackingRequestPending = false;
    private String tvTrackingURL;
    private ATTvTrackingListener tvTrackingListener;


    /**
     @see Set Tv Tracking parameters and send tag.
     according to what user has set.
     @param url TV tracking client's URL.
     @param visitDuration Duration of the visit.
     @param listener Listener notified of the TV tracking response or error.
     */
    public void askTvTracking(String url, String visitDuration, ATTvTrackingListener listener) {

        ATTag tag = ATTag.getINSTANCE();

        // Stores the URL and listener that makeTVTrackingTreatments uses, and marks TV tracking as
        // pending so xt_sendTag waits for the "TvTrackingRequestIsOver" broadcast.
        // checkSessionTime runs before the receiver is registered.
        tvTrackingURL = url;
        tvTrackingListener = listener;
        tvTrackingRequestPending = true;

        tag.setVisitDuration(visitDuration);

        tag.getTvTrackingManager().checkSessionTime(visitDuration);

        LocalBroadcastManager.getInstance(context).registerReceiver(waitingForTvTrackingRequestResponse,
                new IntentFilter("TvTrackingRequestIsOver"));
    }

    private BroadcastReceiver waitingForTvTrackingRequestResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // The pending flag is cleared first, so later sends on this object go out directly.
            tvTrackingRequestPending = false;
            String remanentCampaign = ATTag.getINSTANCE().getRemanentCampaign();
            String jsonDataExisting = currentParams.get("stc");
            String xtcustom = "";
            JSONObject json;
            JSONObject tvTrackingObject = new JSONObject();
            String directCampaign = intent.getStringExtra("dataTVT");

            // The direct campaign becomes the current one even when it is null or empty.
            ATTag.getINSTANCE().setCurrentCampaign(directCampaign);

            if (directCampaign != null && !directCampaign.isEmpty()) {

                json = new JSONObject();

                // If the existing "stc" is not valid JSON, json stays a new empty object. The
                // resulting "stc" then holds only the "tvtracking" entry and drops the earlier
                // content.
                if (jsonDataExisting != null && !jsonDataExisting.isEmpty()) {
                    try {
                        json = new JSONObject(jsonDataExisting);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // JSONObject.put stores the object itself, so "direct" and "remanent" added to
                    // tvTrackingObject afterwards still appear in the output.
                    json.put("tvtracking", tvTrackingObject);
                    tvTrackingObject.put("direct", new JSONObject(directCampaign));

                    // The resulting shape is {"tvtracking":{"direct":{...},"remanent":{...}}},
                    // merged with any existing "stc" keys. "remanent" is added only when a
                    // remanent campaign is known.
                    if (remanentCampaign != null) {
                        tvTrackingObject.put("remanent", new JSONObject(remanentCampaign));
                    }

                    xtcustom = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                // Without a direct campaign, a remanent one alone is still reported. With neither,
                // xtcustom stays empty and "stc" is left unchanged.
                if (remanentCampaign != null) {

                    json = new JSONObject();

                    if (jsonDataExisting != null && !jsonDataExisting.isEmpty()) {

                        try {
                            json = new JSONObject(jsonDataExisting);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        json.put("tvtracking", tvTrackingObject);
                        tvTrackingObject.put("remanent", new JSONObject(remanentCampaign));
                        xtcustom = json.toString();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }

            if (!xtcustom.isEmpty()) {

                currentParams.put("stc", xtcustom);
            }
            // The hit is always sent here, whether or not any TV tracking data was added.
            ATTag.tagPage(currentParams);
            ATTag.getINSTANCE().computeLastSendTime();

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    private void makeNuggAdTreatments() {

        if (prediction != null) {

            // NONE for both content and style selects the no-argument retrievePrediction. Any
            // other combination passes the requested content and style through.
            if (nuggAdRequestContent == NuggAdPrediction.Content.NUGG_AD_TG_CONTENT_NONE
                    && nuggAdRequestStyle == NuggAdPrediction.Style.NUGG_AD_TG_STYLE_NONE) {

                prediction.retrievePrediction();

            } else {

                prediction.retrievePrediction(nuggAdRequestContent, nuggAdRequestStyle);
            }
        } else {

            // Without a prediction object, no NuggAd request is made. The hit continues to TV
            // tracking or is sent directly, and computeLastSendTime is not called on this path.
            nuggAdRequestPending = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(waitForNuggAdResult);
            if (tvTrackingRequestPending) {

                makeTVTrackingTreatments();
            }else{
                ATTag.tagPage(currentParams);
            }
        }

        // Content and style are reset to NONE after every attempt, so a later request without new
        // values uses the default retrievePrediction.
        nuggAdRequestStyle = NuggAdPrediction.Style.NUGG_AD_TG_STYLE_NONE;
        nuggAdRequestContent = NuggAdPrediction.Content.NUGG_AD_TG_CONTENT_NONE;

    }

    private void makeTVTrackingTreatments() {

        ATTag tag = ATTag.getINSTANCE();

        Thread tvTrackingThread = new Thread(new Runnable() {
            public void run() {

                try {

                    HttpParams httpParams = new BasicHttpParams();
                    // The connection timeout is 3 seconds and the read timeout 5 seconds. A
                    // timeout is an IOException and is reported through onError.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    HttpGet httpGet = new HttpGet(tvTrackingURL);
                    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

                    HttpResponse response = httpClient.execute(httpGet);

                    // Only status 200 with a JSON object body reaches onResponse. Any other
                    // status, an unparsable body or an IOException calls onError. The listener is
                    // always called on this background thread.
                    if (response.getStatusLine().getStatusCode() == 200) {

                        try {

                            tvTrackingListener.onResponse(new JSONObject(ATTvTrackingManager.getResponseData(response.getEntity())));

                        } catch (JSONException e) {

                            e.printStackTrace();
                            tvTrackingListener.onError();
                        }

                    } else {

                        tvTrackingListener.onError();
                    }
                    httpClient.getConnectionManager().shutdown();

                } catch (IOException e) {

                    e.printStackTrace();
                    tvTrackingListener.onError();
                }
            }
        });

        // The tracking URL is only fetched once the session for the stored visit duration has
        // expired. Inside the session, the campaign kept from the last response is reported again
        // without any network call.
        if (tag.getTvTrackingManager().sessionIsExpired(tag.getVisitDuration())) {

            tvTrackingThread.start();

        } else {

            tag.notifyTvTrackingResponse(tag.getCurrentCampaign());
        }
    }

    /**
     * @see Setup user custom parameters and send tag
     */
    public void xt_sendTag() {

        // Sending has a fixed priority. With nothing pending the hit goes out at once. Otherwise
        // the NuggAd step runs first, and its receiver hands over to TV tracking if that is also
        // pending. TV tracking runs alone only when NuggAd is not pending. In the deferred paths
        // the hit is sent later by a broadcast receiver, not by this call.
        if(!nuggAdRequestPending && !tvTrackingRequestPending) {

            ATTag.tagPage(currentParams);
            ATTag.getINSTANCE().computeLastSendTime();

        }else if(nuggAdRequestPending){

            makeNuggAdTreatments();

        }else{
            makeTVTrackingTreatments();
        }
    }

    /**
     * This variant records the background mode and sends this object straight away. It skips the
     * NuggAd and TV tracking steps and does not update the last send time.
     */
    public void xt_sendTag(ATParams.BackgroundType mode){
        setIsPerformingBackground(mode);
        ATTag.tagPage(this);
    }

    /**
     * Get the type of background enabled (if any)
     * @see ATParams.BackgroundType
     */
    public BackgroundType getIsPerformingBackground() {
        return isPerformingBackground;
    }

    public void setIsPerformingBackground(BackgroundType isPerformingBackground) {
        this.isPerformingBackground = isPerformingBackground;
    }

    /**
     * Helper used to build the campaign strings. It returns the String unchanged and anything else
     * as "".
     */
    private String emptyIfNull(Object obj) {
        // Both null and any non-String object become "", so a missing field leaves an empty slot.
        // For example, a null format gives "INT-12-||p7".
        if (obj != null) {
            if (obj instanceof String) {
                return obj.toString();
            }
        }

        return "";
    }

    public final static String LOG_TAG = "ATParams";
    private BackgroundType isPerformingBackground;

    public String init() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb   = new StringBuilder();

        // Keys come out in LinkedHashMap insertion order. Putting an existing key again changes
        // its value but keeps its first position. Every pair is prefixed with "&", so a non-empty
        // result always starts with "&".
        Iterator<Map.Entry<String, String>> iter = entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            // Keys whose value is null or empty are left out of the query entirely. Putting "" for
            // a key therefore removes it from the hit without removing it from the map.
            if (val != null && val.length() > 0) {
                try {
                    // URLEncoder encodes a space as "+", so "+" is replaced with "%20" here. A
                    // literal plus in the value is already "%2B" at that point, so only spaces
                    // change. For example, "a b+c" becomes "a%20b%2Bc".
                    sb.append("&").append(key).append("=").append(URLEncoder.encode(val, "UTF-8").replace("+","%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        if (arrProduct != null) {

            int size = arrProduct.size();
            // Products are appended after all map entries, in the order they were added. Each is
            // numbered from 1, not 0, through toString(i + 1).
            for (int i = 0; i < size; i++) {
                ATProductElement item = arrProduct.get(i);
                sb.append(item.toString(i + 1));
            }
        }

        return sb.toString();
    }

    public ATParams() {
        // currentParams always points to this object, so the receivers and xt_sendTag send and
        // modify this same map.
        currentParams = this;
        nuggAdRequestPending = false;
        tvTrackingRequestPending = false;
        // The ATTag instance must already hold a Context. The preference lookup below dereferences
        // it, and the NuggAd and TV tracking receivers are registered on it.
        context = ATTag.getINSTANCE().getContext();

        boolean nuggAd = true;
        // The NuggAd defaults are only set when the NuggAd class can be loaded at runtime.
        // Class.forName throws ClassNotFoundException when it cannot.
        try {
            Class.forName("ad.nugg.android.NuggAdPrediction");
        } catch (Exception e) {
            nuggAd = false;
        }

        if(nuggAd) {
            nuggAdRequestContent = NuggAdPrediction.Content.NUGG_AD_TG_CONTENT_NONE;
            nuggAdRequestStyle = NuggAdPrediction.Style.NUGG_AD_TG_STYLE_NONE;
        }

        // The crash flag is cleared as soon as it is read. Only the first ATParams built after a
        // detected crash carries "crash"="1".
        if(context.getSharedPreferences("ATPrefs", Context.MODE_PRIVATE).getBoolean("ATCrashDetected", false)) {
            context.getSharedPreferences("ATPrefs", Context.MODE_PRIVATE).edit().putBoolean("ATCrashDetected", false).apply();
            this.put("crash", "1");
        }
    }
}
