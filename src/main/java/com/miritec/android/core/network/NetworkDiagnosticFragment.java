/*
 * Shows the request statistics kept by the NetworkManager: a coloured overall status, totals
 * across all endpoints, and one card per endpoint in a RecyclerView. onCreateView gets the manager
 * through Life360Platform. If there is none, only a dialog appears and the views stay unfilled.
 * The adapter copies the endpoint map when it is built, so the list and the totals change only
 * when the refresh button rebuilds the adapter and recomputes them.
 */
package com.miritec.android.core.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.core.network.NetworkManager.EndpointStatus;
import com.miritec.android.core.network.NetworkManager.Status;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.utils.BatteryUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NetworkDiagnosticFragment extends Life360Fragment
{
	@BindView(R.id.recycler_view) RecyclerView recyclerView;
	@BindView(R.id.network_status) TextView networkStatus;
	@BindView(R.id.btn_refresh) ImageView buttonRefresh;

	@BindView(R.id.num_requests) TextView numRequests;
	@BindView(R.id.num_errors) TextView numErrors;
	@BindView(R.id.avg_duration) TextView avgDuration;
	@BindView(R.id.first_ts) TextView firstTimestamp;
	@BindView(R.id.last_ts) TextView lastTimestamp;

	/**
	 * 12-hour clock with an AM/PM marker and time zone; the header and every card share this one
	 * instance.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a z");

	private NetworkManager networkManager;

	public static void startActivity(Context context)
	{
		MainFragmentActivity.start(context, NetworkDiagnosticFragment.class, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_network_diagnostic, container, false);
		ButterKnife.bind(this, view);

		// Can be null; in that case the dialog below is the only feedback and none of the views
		// are filled.
		networkManager = Life360Platform.getNetworkManager(container.getContext());

		if (networkManager == null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext());

			builder.setTitle("Network Manager Inactive");
			builder.setMessage("You must force close the app and restart in order to activate Network Manager.");
			builder.setNegativeButton(R.string.ok_caps, null);
			builder.create().show();

		}
		else
		{
			recyclerView.setAdapter(new Adapter(networkManager.endpointStatusMap));

			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
			recyclerView.setLayoutManager(linearLayoutManager);

			updateNetworkStatusFields();

			buttonRefresh.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// A new adapter takes a fresh copy of the map, because the existing adapter
					// holds its own copied list.
					recyclerView.setAdapter(new Adapter(networkManager.endpointStatusMap));
					recyclerView.invalidate();
					updateNetworkStatusFields();
				}
			});
		}

		return view;
	}

	@Override
	protected String[] getActionListenerList()
	{
		return new String[0];
	}

	@Override
	protected void invalidateData(final Intent intent)
	{

	}

	//
	// Helper methods
	//

	private void updateNetworkStatusFields()
	{
		// Sums requests, errors and per-endpoint averages in one pass. The shown average is the
		// plain mean of the endpoint averages, not weighted by request count: 100 ms over 1
		// request and 300 ms over 9 requests show 400 / 2 = 200 ms. Both timestamps are taken from
		// each endpoint's lastRequestTs. With no endpoints they keep their start values,
		// Long.MAX_VALUE and 0, and are formatted as they are.
		setColorForStatus(networkStatus, networkManager.getNetworkStatus());

		List<EndpointStatus> endpoints = createEndpointListFromMap(networkManager.endpointStatusMap);

		long firstRequestTs = Long.MAX_VALUE;
		long lastRequestTs = 0;

		int totalRequests = 0;
		int totalErrors = 0;
		int totalAvgDuration = 0;

		for (EndpointStatus endpoint : endpoints)
		{
			totalRequests += endpoint.numRequests;
			totalErrors += endpoint.numErrors;
			totalAvgDuration += endpoint.avgDuration;

			if (endpoint.lastRequestTs < firstRequestTs)
			{
				firstRequestTs = endpoint.lastRequestTs;
			}

			if (endpoint.lastRequestTs > lastRequestTs)
			{
				lastRequestTs = endpoint.lastRequestTs;
			}
		}

		numRequests.setText(String.valueOf(totalRequests));
		numErrors.setText(String.valueOf(totalErrors));
		// The empty check avoids dividing by zero when no endpoint has been recorded.
		avgDuration.setText(String.format("%d ms", endpoints.isEmpty() ? 0 : totalAvgDuration / endpoints.size()));
		firstTimestamp.setText(dateFormat.format(firstRequestTs));
		lastTimestamp.setText(dateFormat.format(lastRequestTs));
	}

	/**
	 * Copies the map's values in its iteration order; callers that need a particular order sort
	 * the result themselves.
	 */
	private List<EndpointStatus> createEndpointListFromMap(Map<String, EndpointStatus> map)
	{
		List<EndpointStatus> endpointList = new ArrayList<>();

		for (Entry<String, EndpointStatus> entry : map.entrySet())
		{
			endpointList.add(entry.getValue());
		}

		return endpointList;
	}

	/**
	 * Maps each Status to a background colour; any other value leaves the view's background
	 * unchanged.
	 */
	private void setColorForStatus(View view, Status status)
	{
		switch (status)
		{
			case GREEN:
			{
				BatteryUtils.setBackgroundColor(getResources(), view, R.color.main_kiwi_500);
				break;
			}

			case YELLOW:
			{
				BatteryUtils.setBackgroundColor(getResources(), view, R.color.main_mango_500);
				break;
			}

			case RED:
			{
				BatteryUtils.setBackgroundColor(getResources(), view, R.color.main_pumpkin_500);
				break;
			}

			default:
				break;
		}
	}

	//
	// Inner classes
	//

	private class Adapter extends RecyclerView.Adapter 	{
		private List<EndpointStatus> endpoints = new ArrayList<>();

		/**
		 * Sorts its own copy once. Endpoints with a higher Status ordinal come first, and within
		 * one status the most recent lastRequestTs comes first. For example, comparing 1000
		 * against 2000 gives 2000 - 1000 = 1000, which is positive, so 1000 sorts after 2000.
		 */
		public Adapter(Map<String, EndpointStatus> map)
		{
			super();

			this.endpoints = createEndpointListFromMap(map);

			Collections.sort(endpoints, new Comparator<EndpointStatus>()
			{
				@Override
				public int compare(EndpointStatus lhs, EndpointStatus rhs)
				{
					return (lhs.status != rhs.status) ? rhs.status.ordinal() - lhs.status.ordinal() : (int) (rhs.lastRequestTs - lhs.lastRequestTs);

				}
			});
		}

		@Override
		public int getItemCount()
		{
			return endpoints.size();
		}

		@Override
		public EndpointViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			View view = inflater.inflate(R.layout.card_endpoint_status, parent, false);

			return new EndpointViewHolder(view);
		}

		/**
		 * The cast holds because onCreateViewHolder only ever creates EndpointViewHolder
		 * instances.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
		{
			EndpointStatus endpoint = endpoints.get(position);
			EndpointViewHolder holder = (EndpointViewHolder)vh;

			holder.endpointName.setText(endpoint.url);
			holder.numRequests.setText(String.valueOf(endpoint.numRequests));
			holder.numErrors.setText(String.valueOf(endpoint.numErrors));
			holder.avgDuration.setText(String.format("%d ms", endpoint.avgDuration));
			holder.lastTimestamp.setText(dateFormat.format(endpoint.lastRequestTs));

			setColorForStatus(holder.endpointStatus, endpoint.status);
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView)
		{
			super.onAttachedToRecyclerView(recyclerView);
		}

	}

	/**
	 * Cards are inflated from card_endpoint_status, and binding happens in the constructor, so the
	 * fields are set before onBindViewHolder fills them.
	 */
	static class EndpointViewHolder extends RecyclerView.ViewHolder
	{
		@BindView(R.id.endpoint_status) TextView endpointStatus;
		@BindView(R.id.endpoint_name) TextView endpointName;
		@BindView(R.id.num_requests) TextView numRequests;
		@BindView(R.id.num_errors) TextView numErrors;
		@BindView(R.id.avg_duration) TextView avgDuration;
		@BindView(R.id.last_ts) TextView lastTimestamp;

		View view;

		public EndpointViewHolder(View itemView)
		{
			super(itemView);
			this.view = itemView;

			ButterKnife.bind(this, itemView);
		}
	}

}
