/*
 * Checks rules the screens rest on, with no server: how Place splits an address into si, gu, dong
 * and detail and what a Parcel round trip keeps, where GeoTrans puts two points, and which
 * particle Hangul picks after a character.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.obmevik.map.GeoPoint;
import com.obmevik.map.GeoTrans;
import com.obmevik.map.Place;
import com.obmevik.util.Hangul;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: Place's address parts and parcel, UTM-K points, Korean particles. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void placeSplitsItsAddressAndSurvivesAParcel() {
		Place place = new Place(10, 3, "서울특별시청", "서울특별시 중구 세종대로 110", "서울특별시 중구 태평로1가 31", 37.5663, 126.9779);
		assertEquals("서울특별시", place.getSi());
		assertEquals("중구", place.getGu());
		// The parts come from the fifth constructor argument, the lot-number address, not the road
		// address: its third word 태평로1가 is the dong and the rest is the detail.
		assertEquals("태평로1가", place.getDong());
		assertEquals("31", place.getDetail());

		place.setAddress("경기도 성남시 분당구 정자동 178-1");
		// The split goes by word position: with a province first, the third word 분당구 lands in dong
		// and the last two words join into detail.
		assertEquals("분당구", place.getDong());
		assertEquals("정자동 178-1", place.getDetail());
		place.setAddress("세종특별자치시");
		// A one-word address gives empty strings, not null, for the missing parts.
		assertEquals("", place.getGu());
		assertEquals("", place.getDetail());

		Parcel parcel = Parcel.obtain();
		place.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Place copy = Place.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The copy holds the si of the address set last, not of the one given to the constructor.
		assertEquals(10, copy.getType());
		assertEquals("서울특별시청", copy.getName());
		assertEquals("서울특별시 중구 세종대로 110", copy.getNewAddress());
		assertEquals("세종특별자치시", copy.getSi());
		assertEquals(126.9779, copy.getLongitude(), 0);
		assertNull(copy.getStaticMap());
	}

	@Test
	public void geoTransGivesUtmK() {
		GeoPoint origin = GeoTrans.convert(0, 4, new GeoPoint(127.5, 38.0));
		// 38N 127.5E, the UTM-K origin, lands on its false easting and northing within a
		// centimetre.
		assertEquals(1000000.0, origin.getX(), 0.01);
		assertEquals(2000000.0, origin.getY(), 0.01);

		// One degree east at 38N: about 87.8 km east, and a little north off the central meridian.
		GeoPoint east = GeoTrans.convert(0, 4, new GeoPoint(128.5, 38.0));
		assertEquals(1087798.4, east.getX(), 0.5);
		assertEquals(2000472.0, east.getY(), 2.0);
	}

	@Test
	public void hangulSuffixFollowsTheFinalConsonant() {
		// 서 has no final consonant and 울 ends in ㄹ, so both take 로; 역 ends in ㄱ and takes 으로, and
		// so does the digit 1.
		assertEquals("로", Hangul.getSuffix('서', "로", "으로"));
		assertEquals("로", Hangul.getSuffix('울', "로", "으로"));
		assertEquals("으로", Hangul.getSuffix('역', "로", "으로"));
		assertEquals("으로", Hangul.getSuffix('1', "로", "으로"));
	}
}
