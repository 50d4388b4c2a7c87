/*
 * Turns a ServiceDashBoard into one flat Gson JsonObject holding its id, name and description, the
 * maximum severity per event type, per-severity counts, weighted averages and per-type totals.
 * Every value is read live from the dashboard's aggregate methods, each of which walks all filter
 * groups again, so the output reflects the groups' state at the moment of serialization.
 */
package com.britevio.server.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * serializes {@link ServiceDashBoard}
 */
public class ServiceDashBoardJson implements JsonSerializer<ServiceDashBoard>{
	
	public ServiceDashBoardJson() {
	}

	@Override
	public JsonElement serialize(ServiceDashBoard src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject obj = new JsonObject();
		obj.addProperty("id", src.getID());
		obj.addProperty("name", src.getName());
		obj.addProperty("descr", src.getDescription());
		// The dashboard's max getters start from 1, so a dashboard with no groups or no events
		// reports 1 here, not 0.
		obj.addProperty("av_max", src.getMaxAV());
		obj.addProperty("kp_max", src.getMaxKPI());
		obj.addProperty("ot_max", src.getMaxOther());
		
		//severity levels: 5 critical, 4 major, 3 minor, 2 warning, 1 normal
		int cnt_av_cri = src.getCount(5, true, false, false);
		// Each count passes exactly one type flag as true, so the availability, KPI and other
		// families are counted separately for each of the five severity levels.
		obj.addProperty("cnt_av_cri", cnt_av_cri);
		int cnt_av_maj = src.getCount(4, true, false, false);
		obj.addProperty("cnt_av_maj", cnt_av_maj);
		int cnt_av_min = src.getCount(3, true, false, false);
		obj.addProperty("cnt_av_min", cnt_av_min);
		int cnt_av_war = src.getCount(2, true, false, false);
		obj.addProperty("cnt_av_war", cnt_av_war);
		int cnt_av_nor = src.getCount(1, true, false, false);
		obj.addProperty("cnt_av_nor", cnt_av_nor);
		
		// Same five levels as above, now with only the KPI flag set.
		int cnt_kp_cri = src.getCount(5, false, true, false);
		obj.addProperty("cnt_kp_cri", cnt_kp_cri);
		int cnt_kp_maj = src.getCount(4, false, true, false);
		obj.addProperty("cnt_kp_maj", cnt_kp_maj);
		int cnt_kp_min = src.getCount(3, false, true, false);
		obj.addProperty("cnt_kp_min", cnt_kp_min);
		int cnt_kp_war = src.getCount(2, false, true, false);
		obj.addProperty("cnt_kp_war", cnt_kp_war);
		int cnt_kp_nor = src.getCount(1, false, true, false);
		obj.addProperty("cnt_kp_nor", cnt_kp_nor);
		
		// Same five levels, now with only the other flag set.
		int cnt_ot_cri = src.getCount(5, false, false, true);
		obj.addProperty("cnt_ot_cri", cnt_ot_cri);
		int cnt_ot_maj = src.getCount(4, false, false, true);
		obj.addProperty("cnt_ot_maj", cnt_ot_maj);
		int cnt_ot_min = src.getCount(3, false, false, true);
		obj.addProperty("cnt_ot_min", cnt_ot_min);
		int cnt_ot_war = src.getCount(2, false, false, true);
		obj.addProperty("cnt_ot_war", cnt_ot_war);
		int cnt_ot_nor = src.getCount(1, false, false, true);
		obj.addProperty("cnt_ot_nor", cnt_ot_nor);

		// Each average is the groups' averages weighted by their event counts; it is 0 when those
		// counts sum to zero.
		obj.addProperty("av_wa", src.getWAvrgAV());
		obj.addProperty("kp_wa", src.getWAvrgKPI());
		obj.addProperty("ot_wa", src.getWAvrgOther());
		
		//total counts per event type
		obj.addProperty("cnt_av", (cnt_av_cri+cnt_av_maj+cnt_av_min+cnt_av_war+cnt_av_nor));
		// Totals reuse the five counts already fetched instead of querying the dashboard again, so
		// only events counted at levels 1 to 5 enter them.
		obj.addProperty("cnt_kp", (cnt_kp_cri+cnt_kp_maj+cnt_kp_min+cnt_kp_war+cnt_kp_nor));
		obj.addProperty("cnt_ot", (cnt_ot_cri+cnt_ot_maj+cnt_ot_min+cnt_ot_war+cnt_ot_nor));
		
		return obj;
	}
}
