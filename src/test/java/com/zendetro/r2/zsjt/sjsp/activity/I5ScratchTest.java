package com.zendetro.r2.zsjt.sjsp.activity;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.sun.net.httpserver.HttpServer;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(SjspTestRunner.class)
public class I5ScratchTest {
	@Test
	public void probe() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		s.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			System.out.println("I5REQ " + ex.getRequestMethod() + " " + ex.getRequestURI() + " H=" + ex.getRequestHeaders().entrySet() + " B=" + new String(body));
			byte[] out = "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"regeocode\":{\"formatted_address\":\"x\",\"addressComponent\":{\"city\":\"杭州市\",\"district\":\"西湖区\",\"township\":\"北山街道\"},\"roads\":[{\"id\":\"r1\",\"name\":\"北山街\",\"direction\":\"东\",\"distance\":\"5\",\"location\":\"120.15,30.25\"}]}}".getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		s.start();
		try {
			GeocodeSearch g = new GeocodeSearch(RuntimeEnvironment.getApplication());
			RegeocodeAddress a = g.getFromLocation(new RegeocodeQuery(new LatLonPoint(30.25, 120.15), 10, GeocodeSearch.AMAP));
			System.out.println("I5RES " + a.getCity() + a.getDistrict() + a.getTownship() + " roads=" + a.getRoads().size());
		} catch (Throwable t) {
			System.out.println("I5ERR " + t);
			t.printStackTrace(System.out);
		} finally {
			s.stop(0);
		}
	}
}
