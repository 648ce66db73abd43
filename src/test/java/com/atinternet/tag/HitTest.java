/*
 * Drives ATParams end to end against the loopback server and compares the exact raw query, so key
 * order and percent-encoding are checked along with the values. The tests cover page, click,
 * order, ad, rich media, network, crash and background hits. ATTagOperation's url and content
 * values are checked without the server.
 */
package com.atinternet.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class HitTest extends CollectServerCase {

	@Test
	public void pageHitReachesServerInInsertionOrder() throws Exception {
		ATParams params = new ATParams();
		params.setLevel2("4");
		params.setPage("Home page");
		params.setPageID("12", "news", "20260101");
		params.setCustomCritera("3", "red");
		params.setCustomForm("1", "x");
		params.setCustomOrderCritera("2", "y");
		params.setCustomTree("tree");
		params.setSearchEngineKeywords("shoes", "2");
		params.setVisitorIdentified(true, "77", "gold");
		params.setLocation(48.5, 2.25);
		params.setType("page");
		params.xt_sendTag();
		// Keys follow the order the setters ran, after s=123. setPageID splits into pid, pchap and
		// pidt, and setSearchEngineKeywords into mc and np. setLocation puts its first argument in
		// gy before its second in gx.
		assertEquals("s=123&s2=4&p=Home%20page&pid=12&pchap=news&pidt=20260101&x3=red&f1=x&o2=y"
				+ "&ptype=tree&mc=shoes&np=2&an=77&ac=gold&gy=48.5&gx=2.25&type=page", awaitHit());
	}

	@Test
	public void toStringEncodesAndLeavesOutEmptyValues() {
		ATParams params = new ATParams();
		// The empty level2 and the null status are left out. s2 keeps its place after p, because a
		// later put on the same key only replaces the value.
		params.setPage("a b+c/é");
		params.setLevel2("");
		params.setStatus(null);
		params.setLevel2("2");
		// A space becomes %20, + and / are escaped, and é goes out as its two UTF-8 bytes. There
		// is no s=123, because toString gives only the params.
		assertEquals("&p=a%20b%2Bc%2F%C3%A9&s2=2", params.toString());
	}

	@Test
	public void clickHit() throws Exception {
		ATParams params = new ATParams();
		params.xt_click("4", "button", ATParams.clicType.download);
		params.xt_sendTag();
		// The download click type gives clic=T, the first argument goes as s2 and the label as p.
		assertEquals("s=123&s2=4&p=button&clic=T", awaitHit());
	}

	@Test
	public void orderHitWithProducts() throws Exception {
		ATParams params = new ATParams();
		params.setCartId("c1");
		params.setOrderId("o1");
		// Prices given with commas go out with dots, so "12,50" becomes roimt=12.50.
		params.setOrderPrice("12,50");
		params.setOrderPriceWithoutTaxes("10,00");
		params.setOrderPriceWithTaxes("12,50");
		// The first argument becomes fpht and the second fp, yet fp is written first.
		params.setShippingCostWithoutTaxe("4,00", "5,00");
		params.setDiscountWithTaxes("1,20", "1,00");
		params.setTaxes("2,50");
		params.setPaymentMethod("1");
		params.setDelivery("2[post]");
		params.setStatus("3");
		params.setNewCustomer(true);
		params.setPromotionCode("SALE");
		ATProductElement shoe = new ATProductElement();
		shoe.put(ATParams.KEY.PDT, "shoe");
		shoe.put(ATParams.KEY.QTE, "2");
		// The empty MT is left out, and products are numbered from 1 in the order they were added.
		shoe.put(ATParams.KEY.MT, "");
		ATProductElement hat = new ATProductElement();
		hat.put(ATParams.KEY.PDT, "hat");
		params.xt_addProduct(shoe);
		params.xt_addProduct(hat);
		params.xt_sendTag();
		assertEquals("s=123&idcart=c1&cmd=o1&roimt=12.50&mtht=10.00&mtttc=12.50&fp=5.00&fpht=4.00"
				+ "&dsc=1.20&dscht=1.00&tax=2.50&mp=1&dl=2%5Bpost%5D&st=3&newcus=1&pcd=SALE"
				+ "&pdt1=shoe&qte1=2&pdt2=hat", awaitHit());
	}

	@Test
	public void adHits() throws Exception {
		ATParams internal = new ATParams();
		internal.setPage("was set");
		internal.xt_ad(true, true, "12", "cr", "v", "banner", "top", "left", "adv", "p7");
		internal.xt_sendTag();
		// The internal ad drops the page set before it, so only type=AT and ati go out. In ati,
		// "||" is encoded as %7C%7C.
		assertEquals("s=123&type=AT&ati=INT-12-banner%7C%7Cp7", awaitHit());

		ATParams external = new ATParams();
		external.xt_ad_noat(false, false, "c1", "cr", "v2", "728x90", "top", "left", "adv", "p7");
		external.xt_sendTag();
		// xt_ad_noat gives one atc value with its fields joined by hyphens, and no type key.
		assertEquals("s=123&atc=pub-c1-cr-v2-728x90-top-left-adv", awaitHit());
	}

	@Test
	public void richMediaPlayRefreshesUntilStop() throws Exception {
		ATParams params = new ATParams();
		params.xt_rm(ATParams.mediaType.mediaTypeVideo, "4", "1", "clip", ATParams.mediaAction.Play, "2", "60",
				ATParams.mediaQuality.quality44khz, ATParams.mediaStream.mediaStream128kpbs,
				ATParams.mediaSource.sourceInt, false, "1080", ATParams.mediaExtension.mp4);
		params.xt_sendTag();
		long start = System.currentTimeMillis();
		assertEquals("play", awaitHitParams().get("a"));
		Map<String, String> refresh = awaitHitParams();
		// A play hit is followed by a refresh hit that ATParams sends on its own, no sooner than
		// 4.9 seconds after sending.
		assertTrue(System.currentTimeMillis() - start >= 4900);
		assertEquals("refresh", refresh.get("a"));
		assertEquals("video", refresh.get("type"));
		assertEquals("2", refresh.get("rfsh"));

		params.xt_rm(ATParams.mediaType.mediaTypeVideo, "4", "1", "clip", ATParams.mediaAction.Stop, "2", "60",
				ATParams.mediaQuality.quality44khz, ATParams.mediaStream.mediaStream128kpbs,
				ATParams.mediaSource.sourceInt, false, "1080", ATParams.mediaExtension.mp4);
		params.xt_sendTag();
		assertEquals("stop", awaitHitParams().get("a"));
		// Six seconds with no hit after stop shows the refresh was cancelled.
		assertNoHitWithin(6000);
	}

	@Test
	public void networkStatus() throws Exception {
		ATParams params = new ATParams();
		params.setNetwork(ATTag.OfflineMode.OfflineModeAlways, ATReachability.NetworkStatus.ReachableViaWiFi);
		params.xt_sendTag();
		// OfflineModeAlways wins over WiFi and gives cn=offline.
		assertEquals("s=123&cn=offline", awaitHit());

		// Without an offline mode, WWAN maps to gsm, WiFi to wifi and NotReachable to offline.
		// Each setter replaces cn, so the last call wins.
		params.setNetwork(null, ATReachability.NetworkStatus.ReachableViaWWAN);
		assertEquals("gsm", params.get(ATParams.KEY.CN));
		params.setNetwork(ATReachability.NetworkStatus.ReachableViaWiFi);
		assertEquals("wifi", params.get(ATParams.KEY.CN));
		params.setNetwork(ATParams.Network.GSM);
		assertEquals("gsm", params.get(ATParams.KEY.CN));
		params.setNetwork(null, ATReachability.NetworkStatus.NotReachable);
		assertEquals("offline", params.get(ATParams.KEY.CN));
		params.setNetwork(ATParams.Network.GSM);
		params.setNetwork(ATReachability.NetworkStatus.NotReachable);
		assertEquals("offline", params.get(ATParams.KEY.CN));
	}

	@Test
	public void crashIsReportedByTheNextParamsOnce() throws Exception {
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("app crash");
			}
		});
		crashing.start();
		// join makes sure the handler from ATTag.init has stored the crash flag before the next
		// ATParams is built.
		crashing.join();
		ATParams params = new ATParams();
		params.xt_sendTag();
		assertEquals("s=123&crash=1", awaitHit());
		// The flag is cleared once it is read, so a second ATParams has no crash key.
		assertFalse(new ATParams().containsKey("crash"));
	}

	@Test
	public void backgroundSendRecordsModeAndSends() throws Exception {
		ATParams params = new ATParams();
		params.setPage("bg");
		params.xt_sendTag(ATParams.BackgroundType.TASK);
		// The background type stays readable on params, and the hit is still sent.
		assertEquals(ATParams.BackgroundType.TASK, params.getIsPerformingBackground());
		assertEquals("s=123&p=bg", awaitHit());
	}

	@Test
	public void operationWithIdGetsOlt() {
		// With an id, the operation appends olt as whole seconds. The content values hold both
		// that url and the raw millisecond time.
		ATTagOperation operation = new ATTagOperation("http://127.0.0.1/hit?s=1", 5, 1700000000999L);
		assertEquals("http://127.0.0.1/hit?s=1&olt=1700000000", operation.getUrl());
		assertEquals(operation.getUrl(), operation.getContentValue(ATTagOperation.VALUES_ALL).getAsString("url"));
		assertEquals(Long.valueOf(1700000000999L),
				operation.getContentValue(ATTagOperation.VALUES_ALL).getAsLong("time_stamps"));
		assertFalse(operation.isEmpty());
		// A null url with ATTagOperation.NULL is empty, while one built from an ATParams is not,
		// even with no params in it.
		assertTrue(new ATTagOperation((String) null, false, ATTagOperation.NULL).isEmpty());
		assertFalse(new ATTagOperation(new ATParams(), false, 3).isEmpty());
	}
}
