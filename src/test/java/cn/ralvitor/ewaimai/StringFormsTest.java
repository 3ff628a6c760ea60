/*
 * Round-trips two string encodings through their own readers: an order page through OrderBean's
 * beanToString and stringToBean, and a parameter table through FormatParameters' two converters.
 * Each test builds a value with an unset or empty field and checks that the value survives the
 * trip.
 */
package cn.ralvitor.ewaimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.ralvitor.ewaimai.bean.OrderBean;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.common.FormatParameters;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string forms that the cache and the requests read back. */
@RunWith(RobolectricTestRunner.class)
public class StringFormsTest {

	@Test
	public void aCachedOrderPageWithEmptyFieldsComesBackWhole() {
		// The note is never set, so the round trip must keep an absent field absent rather than
		// turning it into text.
		OrderOrderBean order = new OrderOrderBean();
		order.setId("20001");
		order.setSta(2);
		order.setComdate("2026-12-13 12:00");
		order.setUpdate("2026-12-13 12:05");
		// no note, and an answer without status or description
		OrderBean page = new OrderBean();
		page.setPage(2);
		page.setTotal(3);
		page.al_listOrder.add(order);
		OrderBean cached = new OrderBean();
		// A fresh bean reads the string, so every asserted value must come from the encoding
		// itself.
		cached.stringToBean(page.beanToString());
		assertEquals(2, cached.getPage());
		assertEquals(3, cached.getTotal());
		assertEquals(1, cached.al_listOrder.size());
		OrderOrderBean back = cached.al_listOrder.get(0);
		assertNull(back.getNote());
		assertEquals(2, back.getSta());
		assertEquals("2026-12-13 12:00", back.getComdate());
		assertEquals("2026-12-13 12:05", back.getUpdate());
	}

	@Test
	public void parametersWithAnEmptyValueReadBack() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("rtp", "ShopCall");
		table.put("uid", "");
		// The table is written to a string and parsed back. Its gzip entry was never put, so the
		// value 1 read back is added by the converters.
		Hashtable<String, String> back = FormatParameters.getStringToParameters(FormatParameters.getParametersToString(table));
		assertEquals("ShopCall", back.get("rtp"));
		assertEquals("", back.get("uid"));
		assertEquals("1", back.get("gzip"));
	}
}
