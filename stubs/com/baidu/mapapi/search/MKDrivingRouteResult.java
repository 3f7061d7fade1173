/*
 * Stand-in for the Baidu search SDK's MKDrivingRouteResult: the plans found between two nodes
 * (the stand-in search gives one plan with one straight-line route).
 */
package com.baidu.mapapi.search;

import java.util.Collections;
import java.util.List;

public class MKDrivingRouteResult {
	private final MKPlanNode start;
	private final List<MKRoutePlan> plans;

	MKDrivingRouteResult(MKPlanNode start, MKPlanNode end) {
		this.start = start;
		plans = Collections.singletonList(new MKRoutePlan(new MKRoute(start.pt, end.pt)));
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}

	public MKPlanNode getStart() {
		return start;
	}
}
