/*
 * Connects the libbox core to Android by answering its platform callbacks with data from
 * ConnectivityManager and java.net.NetworkInterface, passing tun creation and per-socket calls to
 * the injected handlers, and reporting most optional features as off. DNS lookup, the
 * default-interface monitor and the interface list all pick networks the same way: use the given
 * or active network unless it is a VPN transport (4), otherwise take the first network with
 * internet (12) and validated (16), then any network with internet. startDefaultInterfaceMonitor
 * keeps its callback in defaultNetworkCallback so closeDefaultInterfaceMonitor can unregister it;
 * only one callback is held at a time.
 */
package com.fentevex.wawa.accelerator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.system.OsConstants;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import unnamed.Addresses;
import unnamed.DefaultConstructorMarker;
import unnamed.Errors;
import unnamed.Failure;
import unnamed.CollectionUtils;
import unnamed.Strings;

public class AndroidPlatformInterface implements PlatformInterface {
	private final Context context;
	/**
	 * Called by openTun with the TunOptions; its reply must be a Number, and its int value is what
	 * openTun returns. When null, openTun goes through Errors.log instead.
	 */
	private final Function openTunHandler;
	/**
	 * Called with each fd passed to autoDetectInterfaceControl; when null, that method does
	 * nothing.
	 */
	private final Function protectSocket;
	/**
	 * Returned unchanged by usePlatformAutoDetectInterfaceControl.
	 */
	private final boolean enableAutoDetect;
	/**
	 * The single callback registered by startDefaultInterfaceMonitor, or null when none is
	 * registered.
	 */
	private ConnectivityManager.NetworkCallback defaultNetworkCallback;

	public AndroidPlatformInterface(Context context, Function openTunHandler, Function protectSocket, boolean enableAutoDetect) {
		// getClass on a null context throws NullPointerException here, so a bad argument fails at
		// construction instead of at the first system-service call.
		context.getClass();
		this.context = context;
		this.openTunHandler = openTunHandler;
		this.protectSocket = protectSocket;
		this.enableAutoDetect = enableAutoDetect;
	}

	/**
	 * enableAutoDetect takes its default, true.
	 */
	public AndroidPlatformInterface(Context context, Function openTunHandler, Function protectSocket) {
		this(context, openTunHandler, protectSocket, true);
	}

	/**
	 * Each set bit in defaultsMask replaces one argument with its default: bit 2 makes
	 * openTunHandler null, bit 4 makes protectSocket null, bit 8 forces enableAutoDetect to true.
	 * Example: mask 6 keeps only context and enableAutoDetect as passed.
	 */
	public AndroidPlatformInterface(Context context, Function openTunHandler, Function protectSocket, boolean enableAutoDetect, int defaultsMask, DefaultConstructorMarker marker) {
		this(context, (defaultsMask & 2) != 0 ? null : openTunHandler, (defaultsMask & 4) != 0 ? null : protectSocket, (defaultsMask & 8) != 0 ? true : enableAutoDetect);
	}

	/**
	 * Boxes the fd as an Integer for protectSocket and casts the reply to Boolean, so a reply of
	 * another type throws ClassCastException.
	 */
	@Override
	public void autoDetectInterfaceControl(int fd) {
		Function protectSocket = this.protectSocket;
		if (protectSocket != null) {
			Boolean protectedResult = (Boolean) protectSocket.apply(Integer.valueOf(fd));
		}
	}

	@Override
	public LocalDNSTransport localDNSTransport() {
		return localDns;
	}

	/**
	 * raw() is false and exchange always reports error code 2, so every answer comes from lookup,
	 * which resolves names through an Android Network.
	 */
	private final LocalDNSTransport localDns = new LocalDNSTransport() {
		@Override
		public boolean raw() {
			return false;
		}

		@Override
		public void exchange(ExchangeContext exchangeContext, byte[] message) {
			if (exchangeContext != null) {
				exchangeContext.errorCode(2);
			}
		}

		// Steps run in this order: normalize the name, failing with code 3 if it ends up empty
		// before any system service is used; choose a network; resolve; filter by the network
		// string; remove duplicates.
		@Override
		public void lookup(ExchangeContext lookupContext, String network, String domain) {
			if (lookupContext == null) {
				return;
			}
			// Stays empty for a null domain, which then fails with code 3.
			String normalizedDomain = "";
			if (domain != null) {
				String trimmedDomain = domain.trim();
				char[] trailingDotChar = {'.'};
				if (trimmedDomain != null) {
					// trim trailing dots
					CharSequence charSequence = trimmedDomain;
					// Walks back from the last character while it is a dot. Example:
					// "host.local.." keeps "host.local", and "..." becomes empty.
					int len = charSequence.length() - 1;
					if (len >= 0) {
						int lastDot = len;
						while (true) {
							int previous = lastDot - 1;
							char charAt = charSequence.charAt(lastDot);
							int charIndex = 0;
							int charCount = trailingDotChar.length;
							int matchIndex = -1;
							while (true) {
								if (charIndex >= charCount) {
									break;
								} else if (charAt == trailingDotChar[charIndex]) {
									matchIndex = charIndex;
									break;
								} else {
									charIndex++;
								}
							}
							// The inner loop checks the character against trailingDotChar; a
							// negative matchIndex means it is not a dot.
							if (matchIndex < 0) {
								// lastDot is the last non-dot character, so the substring ends
								// just after it.
								normalizedDomain = charSequence.subSequence(0, lastDot + 1).toString();
								break;
							} else if (previous < 0) {
								normalizedDomain = "";
								break;
							} else {
								lastDot = previous;
							}
						}
					} else {
						normalizedDomain = "";
					}
				}
			}
			if (normalizedDomain.length() == 0) {
				lookupContext.errorCode(3);
				return;
			}

			try {
				Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
				systemService.getClass();
				ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
				// The active network is kept only if it has capabilities and is not a VPN
				// transport (4); otherwise it is cleared and the fallbacks run.
				Network activeNetwork = connectivityManager.getActiveNetwork();
				if (activeNetwork != null) {
					NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
					if (networkCapabilities == null || networkCapabilities.hasTransport(TRANSPORT_VPN)) {
						activeNetwork = null;
					}
				}
				// First fallback: the first non-VPN network in getAllNetworks order that has both
				// internet (12) and validated (16) capabilities.
				if (activeNetwork == null) {
					Network[] allNetworks = connectivityManager.getAllNetworks();
					allNetworks.getClass();
					int length = allNetworks.length;
					int networkIndex = 0;
					while (true) {
						if (networkIndex >= length) {
							activeNetwork = null;
							break;
						}
						// activeNetwork holds each candidate while scanning; running off the end
						// resets it to null, so a rejected candidate is never kept.
						activeNetwork = allNetworks[networkIndex];
						NetworkCapabilities networkCapabilities2 = connectivityManager.getNetworkCapabilities(activeNetwork);
						if (networkCapabilities2 != null && !networkCapabilities2.hasTransport(TRANSPORT_VPN) && networkCapabilities2.hasCapability(NET_CAPABILITY_INTERNET) && networkCapabilities2.hasCapability(NET_CAPABILITY_VALIDATED)) {
							break;
						}
						networkIndex++;
					}
				}
				// Second fallback drops the validated requirement, so an unvalidated internet
				// network is accepted.
				if (activeNetwork == null) {
					Network[] allNetworks2 = connectivityManager.getAllNetworks();
					allNetworks2.getClass();
					int length2 = allNetworks2.length;
					int fallbackIndex = 0;
					while (true) {
						if (fallbackIndex >= length2) {
							activeNetwork = null;
							break;
						}
						activeNetwork = allNetworks2[fallbackIndex];
						NetworkCapabilities networkCapabilities3 = connectivityManager.getNetworkCapabilities(activeNetwork);
						if (networkCapabilities3 != null && !networkCapabilities3.hasTransport(TRANSPORT_VPN) && networkCapabilities3.hasCapability(NET_CAPABILITY_INTERNET)) {
							break;
						}
						fallbackIndex++;
					}
				}

				InetAddress[] resolved;
				if (activeNetwork != null) {
					Object result;
					// A failure from the per-network resolver is wrapped in a Failure, which the next
					// lines treat as no result, so resolution is retried with
					// InetAddress.getAllByName; an UnknownHostException from that retry reaches
					// the outer catch.
					try {
						result = activeNetwork.getAllByName(normalizedDomain);
					} catch (Throwable error) {
						result = new Failure(error);
					}
					InetAddress[] resultArray = (InetAddress[]) (result instanceof Failure ? null : result);
					resolved = resultArray != null ? resultArray : InetAddress.getAllByName(normalizedDomain);
				} else {
					resolved = InetAddress.getAllByName(normalizedDomain);
				}

				// A null network string means no family filter. A value ending in "4" keeps only
				// Inet4Address answers and one ending in "6" only Inet6Address; e.g. "udp4" drops
				// every IPv6 answer, while "ip" keeps both.
				String queryType;
				if (network != null) {
					queryType = network.toLowerCase(Locale.ROOT);
					queryType.getClass();
				} else {
					queryType = "ip";
				}
				resolved.getClass();
				ArrayList addressList = new ArrayList<>();
				int length3 = resolved.length;
				int addressIndex = 0;
				while (addressIndex < length3) {
					InetAddress inetAddress = resolved[addressIndex];
					addressIndex++;
					String mappedAddress = null;
					if (!queryType.endsWith("4") || (inetAddress instanceof Inet4Address)) {
						if (!queryType.endsWith("6") || (inetAddress instanceof Inet6Address)) {
							String mappedHost = inetAddress.getHostAddress();
							if (mappedHost != null) {
								mappedAddress = Addresses.withoutScope(mappedHost);
							}
						}
					}
					// Answers with a null host address, or for which Addresses.withoutScope returns
					// null, are dropped.
					if (mappedAddress != null) {
						addressList.add(mappedAddress);
					}
				}
				// The LinkedHashSet removes duplicate strings while keeping first-seen order; if
				// filtering leaves nothing, the result is code 3, the same as an unknown host.
				List uniqueAddresses = new ArrayList(new LinkedHashSet(addressList));
				if (uniqueAddresses.isEmpty()) {
					lookupContext.errorCode(3);
				} else {
					// The unique addresses are joined by CollectionUtils.join with the separator "\n", and its result is
					// the success value.
					lookupContext.success(CollectionUtils.join(uniqueAddresses, (CharSequence) "\n", null, 62));
				}
			} catch (UnknownHostException ignored) {
				lookupContext.errorCode(3);
			} catch (Exception e) {
				lookupContext.errorCode(2);
			}
		}
	};

	/**
	 * Unregisters any earlier callback first, reports the current default at once, then registers
	 * a callback for networks with internet (12) and not-VPN (15) that re-reports the current
	 * default on every change of any of them; a null listener does nothing.
	 */
	@Override
	public void startDefaultInterfaceMonitor(final InterfaceUpdateListener listener) {
		if (listener == null) {
			return;
		}
		closeDefaultInterfaceMonitor(listener);

		try {
			Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
			systemService.getClass();
			final ConnectivityManager manager = (ConnectivityManager) systemService;
			Network activeNetwork = manager.getActiveNetwork();
			// Reported before registration, so the listener gets a value even if the callback
			// never fires.
			notifyDefaultNetwork(manager, activeNetwork, listener);

			NetworkRequest networkRequest = (new NetworkRequest.Builder()).addCapability(NET_CAPABILITY_INTERNET).addCapability(NET_CAPABILITY_NOT_VPN).build();
			final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public final void onAvailable(Network network) {
					network.getClass();
					notifyDefaultNetwork(manager, manager.getActiveNetwork(), listener);
				}

				@Override
				public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					network.getClass();
					networkCapabilities.getClass();
					notifyDefaultNetwork(manager, manager.getActiveNetwork(), listener);
				}

				@Override
				public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
					network.getClass();
					linkProperties.getClass();
					notifyDefaultNetwork(manager, manager.getActiveNetwork(), listener);
				}

				// On loss, null is passed, so notifyDefaultNetwork scans all networks instead of
				// reporting the lost one.
				@Override
				public final void onLost(Network network) {
					network.getClass();
					notifyDefaultNetwork(manager, null, listener);
				}
			};
			manager.registerNetworkCallback(networkRequest, callback);
			// Set only after registration succeeds; if anything above throws, the field stays null
			// and the exception is swallowed.
			defaultNetworkCallback = callback;
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * Picks a network with the same three steps as lookup and reports its interface name, index
	 * and metered state. Every exception is swallowed, so on failure the listener may not be
	 * called at all.
	 */
	private final void notifyDefaultNetwork(ConnectivityManager connectivityManager, Network network, InterfaceUpdateListener listener) {
		if (listener == null) {
			return;
		}
		try {
			Network resolvedNetwork = null;
			if (network != null) {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
				if (networkCapabilities == null || networkCapabilities.hasTransport(TRANSPORT_VPN)) {
					resolvedNetwork = null;
				} else {
					resolvedNetwork = network;
				}
			}

			if (resolvedNetwork == null) {
				Network[] allNetworks = connectivityManager.getAllNetworks();
				allNetworks.getClass();
				int length = allNetworks.length;
				int networkIndex = 0;
				while (true) {
					if (networkIndex >= length) {
						resolvedNetwork = null;
						break;
					}
					Network candidate = allNetworks[networkIndex];
					NetworkCapabilities candidateCapabilities = connectivityManager.getNetworkCapabilities(candidate);
					if (candidateCapabilities != null && !candidateCapabilities.hasTransport(TRANSPORT_VPN) && candidateCapabilities.hasCapability(NET_CAPABILITY_INTERNET) && candidateCapabilities.hasCapability(NET_CAPABILITY_VALIDATED)) {
						resolvedNetwork = candidate;
						break;
					}
					networkIndex++;
				}
			}

			if (resolvedNetwork == null) {
				Network[] allNetworks = connectivityManager.getAllNetworks();
				allNetworks.getClass();
				int length = allNetworks.length;
				int fallbackIndex = 0;
				while (true) {
					if (fallbackIndex >= length) {
						resolvedNetwork = null;
						break;
					}
					Network candidate = allNetworks[fallbackIndex];
					NetworkCapabilities candidateCapabilities = connectivityManager.getNetworkCapabilities(candidate);
					if (candidateCapabilities != null && !candidateCapabilities.hasTransport(TRANSPORT_VPN) && candidateCapabilities.hasCapability(NET_CAPABILITY_INTERNET)) {
						resolvedNetwork = candidate;
						break;
					}
					fallbackIndex++;
				}
			}

			// With no usable network, the listener gets an empty name and index -1.
			if (resolvedNetwork == null) {
				listener.updateDefaultInterface("", -1, false, false);
				return;
			}

			LinkProperties linkProperties = connectivityManager.getLinkProperties(resolvedNetwork);
			NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(resolvedNetwork);
			String interfaceName = (linkProperties == null) ? null : linkProperties.getInterfaceName();
			// A null name, or a blank one, becomes "wlan0".
			String resolvedInterfaceName = interfaceName != null ? interfaceName : "wlan0";
			if (resolvedInterfaceName.isBlank()) {
				resolvedInterfaceName = "wlan0";
			}

			// A failed interface lookup becomes null, so the report still goes out with the
			// fallback index.
			Object netInterface;
			try {
				netInterface = NetworkInterface.getByName(resolvedInterfaceName);
			} catch (Throwable error) {
				netInterface = new Failure(error);
			}
			NetworkInterface resolvedInterface = (NetworkInterface) (netInterface instanceof Failure ? null : netInterface);

			Object indexValue;
			try {
				indexValue = resolvedInterface != null ? Integer.valueOf(resolvedInterface.getIndex()) : null;
			} catch (Throwable error) {
				indexValue = new Failure(error);
			}
			Integer indexResult = (Integer) (indexValue instanceof Failure ? null : indexValue);
			// The index falls back to 1 when the interface is missing, its lookup fails or its
			// index is not positive; e.g. index 0 is reported as 1.
			int resolvedIndex = indexResult != null && indexResult.intValue() > 0 ? indexResult.intValue() : 1;
			// Missing capabilities count as not-metered (11), so the third argument is false; the
			// fourth argument is always false.
			boolean hasCapability = networkCapabilities != null ? networkCapabilities.hasCapability(NET_CAPABILITY_NOT_METERED) : true;

			listener.updateDefaultInterface(resolvedInterfaceName, resolvedIndex, !hasCapability, false);
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * Forward-only StringIterator over a list it holds by reference. next() does not check bounds,
	 * so calling it without hasNext throws IndexOutOfBoundsException once the list is used up.
	 */
	public static final class StringArray implements StringIterator {
		public final List items;
		public int position;

		@Override
		public final int len() {
			return items.size();
		}

		@Override
		public final boolean hasNext() {
			return position < items.size();
		}

		@Override
		public final String next() {
			int current = position;
			position = current + 1;
			return (String) items.get(current);
		}

		public StringArray(List items) {
			this.items = items;
		}
	}


	/**
	 * Builds one libbox interface for each non-VPN network that has link properties and a name,
	 * matching it by name against java.net interfaces to get index, MTU and addresses. An
	 * exception ends the scan but the interfaces built so far are still returned, so the result
	 * can be partial or empty.
	 */
	@Override
	public NetworkInterfaceIterator getInterfaces() {
		List javaInterfaces;
		List emptyList = Collections.emptyList();
		ArrayList interfaces = new ArrayList();
		try {
			Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
			systemService.getClass();
			ConnectivityManager connectivityManager = (ConnectivityManager) systemService;

			// A null enumeration or a thrown error leaves an empty native list, so no name
			// matches and every fallback applies.
			Object nativeInterfaces;
			try {
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				Object nativeListResult = null;
				if (networkInterfaces != null) {
					nativeListResult = Collections.list(networkInterfaces);
					nativeListResult.getClass();
				}
				if (nativeListResult == null) {
					nativeListResult = emptyList;
				}
				nativeInterfaces = nativeListResult;
			} catch (Throwable error) {
				nativeInterfaces = new Failure(error);
			}
			List nativeInterfaceList = (List) (nativeInterfaces instanceof Failure ? emptyList : nativeInterfaces);

			// Next fallback index: it starts at 1 and increases only when a network has no
			// positive native index. Example: three networks where only the second has native
			// index 12 get 1, 12, 2.
			int index = 1;
			Network[] allNetworks = connectivityManager.getAllNetworks();
			int length = allNetworks.length;
			for (int networkIndex = 0; networkIndex < length; networkIndex++) {
				Network networkHandle = allNetworks[networkIndex];
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(networkHandle);
				if (networkCapabilities == null || networkCapabilities.hasTransport(TRANSPORT_VPN)) {
                    continue;
                }
                LinkProperties linkProperties = connectivityManager.getLinkProperties(networkHandle);
                if (linkProperties == null) {
                    continue;
                }
                String interfaceName = linkProperties.getInterfaceName();
                String resolvedInterfaceName = interfaceName != null ? interfaceName : null;
                if (resolvedInterfaceName == null || resolvedInterfaceName.isBlank()) {
                    continue;
                }

                // The first native interface whose name equals (Strings.areEqual) the Android name is
                // the match.
                Iterator iterator = nativeInterfaceList.iterator();
                NetworkInterface nativeMatch = null;
                while (iterator.hasNext()) {
                    NetworkInterface candidate = (NetworkInterface) iterator.next();
                    if (Strings.areEqual(candidate.getName(), resolvedInterfaceName)) {
						nativeMatch = candidate;
						break;
					}
				}
				// interfaces without a usable kernel index get sequential fallback numbers
				Integer resolvedIndex = nativeMatch != null ? nativeMatch.getIndex() : null;
				if (resolvedIndex != null && resolvedIndex.intValue() <= 0) {
					resolvedIndex = null;
				}
				int currentIndex;
				if (resolvedIndex != null) {
					currentIndex = resolvedIndex.intValue();
				} else {
					currentIndex = index;
					index = index + 1;
				}

				// On API 29 and later a positive MTU from LinkProperties is used; otherwise the
				// native MTU is used, or 1500 when there is no match, the read fails, or the value
				// is not positive.
				int mtu;
				if (Build.VERSION.SDK_INT >= 29 && linkProperties.getMtu() > 0) {
					mtu = linkProperties.getMtu();
				} else {
					Object nativeMtu = null;
					if (nativeMatch != null) {
						try {
							nativeMtu = Integer.valueOf(nativeMatch.getMTU());
						} catch (Throwable error) {
							nativeMtu = new Failure(error);
						}
					}
					Integer resolvedMtu = (Integer) (nativeMtu instanceof Failure ? null : nativeMtu);
					mtu = resolvedMtu != null && resolvedMtu.intValue() > 0 ? resolvedMtu.intValue() : 1500;
				}
				// Addresses are written as host/prefix, e.g. a /24 link address gives "host/24";
				// hosts that are null, rejected by Addresses.withoutScope, or blank are skipped.
				ArrayList linkAddresses = new ArrayList();
				for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
					InetAddress inetAddress = linkAddress.getAddress();
					String hostAddress = null;
					String hostValue = inetAddress != null ? inetAddress.getHostAddress() : null;
                    if (hostValue != null) {
						hostValue = Addresses.withoutScope(hostValue);
                        if (hostValue == null) {
                            continue;
                        }
                    }
					if (hostValue != null && !hostValue.isBlank()) {
						hostAddress = hostValue + "/" + linkAddress.getPrefixLength();
					}
					if (hostAddress != null) {
						linkAddresses.add(hostAddress);
					}
				}
				javaInterfaces = linkAddresses;
				// The native interface's addresses, in the same host/prefix form, are used only
				// when LinkProperties gave none; with no match or no address list, an empty list is used
				// instead.
				if (javaInterfaces.isEmpty()) {
					if (nativeMatch == null) {
						javaInterfaces = null;
					} else {
						List<InterfaceAddress> interfaceAddresses = nativeMatch.getInterfaceAddresses();
						if (interfaceAddresses == null) {
							javaInterfaces = null;
						} else {
							ArrayList addressList = new ArrayList();
							Iterator<InterfaceAddress> addressIterator = interfaceAddresses.iterator();
							while (addressIterator.hasNext()) {
								InterfaceAddress interfaceAddress = addressIterator.next();
								InetAddress address = interfaceAddress.getAddress();
								String addressHost = address == null ? null : address.getHostAddress();
                                if (addressHost != null) {
                                    addressHost = Addresses.withoutScope(addressHost);
                                    if (addressHost == null) {
                                        continue;
                                    }
                                }

								String addressValue = null;
								if (addressHost != null && !addressHost.isBlank()) {
									addressValue = addressHost + "/" + interfaceAddress.getNetworkPrefixLength();
								}
								if (addressValue != null) {
									addressList.add(addressValue);
								}
							}
							javaInterfaces = addressList;
						}
					}
					if (javaInterfaces == null) {
						javaInterfaces = emptyList;
					}
				}

				io.nekohasekai.libbox.NetworkInterface libboxInterface = new io.nekohasekai.libbox.NetworkInterface();
				libboxInterface.setName(resolvedInterfaceName);
				libboxInterface.setIndex(currentIndex);
				libboxInterface.setMTU(mtu);
				// DNS servers are included only when Addresses.withoutScope returns non-null for
				// their host address.
				ArrayList dnsList = new ArrayList();
				for (InetAddress inetAddress : linkProperties.getDnsServers()) {
					String hostAddress = inetAddress.getHostAddress();
                    String resolvedHost = hostAddress != null ? Addresses.withoutScope(hostAddress) : null;
                    if (resolvedHost != null) {
                        dnsList.add(resolvedHost);
                    }
				}
				libboxInterface.setDNSServer(new StringArray(dnsList));
				// Only default routes are kept; their gateways are filtered below.
				ArrayList routeList = new ArrayList();
				for (Object routeObj : linkProperties.getRoutes()) {
					RouteInfo routeInfo = (RouteInfo) routeObj;
                    if (routeInfo.isDefaultRoute()) {
                        routeList.add((RouteInfo) routeObj);
                    }
				}

				ArrayList gatewayList = new ArrayList();
				for (Object routeObj : routeList) {
					InetAddress gateway = ((RouteInfo) routeObj).getGateway();
                    String routeGateway = gateway != null ? gateway.getHostAddress() : null;
                    if (routeGateway != null) {
                        routeGateway = Addresses.withoutScope(routeGateway);
                        if (routeGateway == null) {
                            continue;
                        }
                    }
                    if (routeGateway != null) {
                        gatewayList.add(routeGateway);
				    }
				}
				ArrayList filteredGatewayList = new ArrayList();
				Iterator gatewayIterator = gatewayList.iterator();
				while (gatewayIterator.hasNext()) {
                    String gatewayAddress = (String) gatewayIterator.next();
                    if (!gatewayAddress.isBlank() && !Strings.areEqual(gatewayAddress, "0.0.0.0") && !Strings.areEqual(gatewayAddress, "::")) {
						filteredGatewayList.add(gatewayAddress);
					}
				}
				libboxInterface.setGateway(new StringArray(filteredGatewayList));
				libboxInterface.setAddresses(new StringArray(javaInterfaces));

				// Transports are checked in this order: Wi-Fi (1) gives 0, cellular (0) gives 1,
				// Ethernet (3) gives 2, anything else gives 3. A network with both Wi-Fi and
				// cellular therefore reports 0.
				int type = 3;
				if (networkCapabilities.hasTransport(TRANSPORT_WIFI)) {
					type = 0;
				} else if (networkCapabilities.hasTransport(TRANSPORT_CELLULAR)) {
					type = 1;
				} else if (!networkCapabilities.hasTransport(TRANSPORT_ETHERNET)) {
					type = 3;
				} else {
					type = 2;
				}
				libboxInterface.setType(type);

				// Networks with internet (12) are flagged IFF_UP and IFF_RUNNING; all others get
				// no flags.
				int flags = 0;
				if (networkCapabilities.hasCapability(NET_CAPABILITY_INTERNET)) {
					flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
				}
				libboxInterface.setFlags(flags);
				// Metered is the inverse of not-metered (11).
				libboxInterface.setMetered(!networkCapabilities.hasCapability(NET_CAPABILITY_NOT_METERED));
				interfaces.add(libboxInterface);
			}
		} catch (Throwable e) {
			// ignored
		}
		// Returned even after an exception, holding the interfaces added before it.
		return new InterfaceIterator(interfaces);
	}


	@Override
	public boolean underNetworkExtension() {
		return false;
	}

	@Override
	public boolean includeAllNetworks() {
		return false;
	}

	@Override
	public void clearDNSCache() {
	}

	@Override
	public void sendNotification(Notification notification) {
	}

	@Override
	public void cancelNotification(String identifier, int notificationId) {
	}

	@Override
	public void startNeighborMonitor(NeighborUpdateListener neighborUpdateListener) {
	}

	@Override
	public void registerMyInterface(String interfaceName) {
	}

	@Override
	public void closeNeighborMonitor(NeighborUpdateListener neighborUpdateListener) {
	}

	/**
	 * procfs is reported only below API 29.
	 */
	@Override
	public boolean useProcFS() {
		return Build.VERSION.SDK_INT < 29;
	}

	/**
	 * With no handler, calls Errors.log with a message and returns 0 if that call returns; otherwise the
	 * handler's reply must be a Number, or a ClassCastException follows.
	 */
	@Override
	public int openTun(TunOptions tunOptions) {
		tunOptions.getClass();
		// tunOptions.getClass above throws NullPointerException for null options before any
		// handler is called.
		Function openTunHandler = this.openTunHandler;
		if (openTunHandler == null) {
			Errors.log("Android VPN service is not active");
			return 0;
		}
		Object invokeResult = openTunHandler.apply(tunOptions);
		return ((Number) invokeResult).intValue();
	}

	@Override
	public WIFIState readWIFIState() {
		return null;
	}

	/**
	 * The field is cleared before unregistering, so a failing unregister still leaves the monitor
	 * closed and a second call returns at once.
	 */
	@Override
	public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
		ConnectivityManager.NetworkCallback callback = defaultNetworkCallback;
		if (callback == null) {
			return;
		}
		defaultNetworkCallback = null;
		try {
			Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
			systemService.getClass();
			((ConnectivityManager) systemService).unregisterNetworkCallback(callback);
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * Returns an empty ConnectionOwner for every query.
	 */
	@Override
	public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
		return new ConnectionOwner();
	}

	@Override
	public boolean usePlatformAutoDetectInterfaceControl() {
		return enableAutoDetect;
	}

	@Override
	public boolean usePlatformShell() {
		return false;
	}

	@Override
	public void checkPlatformShell() {
	}

	@Override
	public BridgeSession createBridge(BridgeOptions bridgeOptions) {
		return null;
	}

	@Override
	public boolean usePlatformBridge() {
		return false;
	}

	@Override
	public PlatformUser lookupUser(String username) {
		return null;
	}

	/**
	 * Always throws; usePlatformShell reports false.
	 */
	@Override
	public ShellSession openShellSession(PlatformUser platformUser, String command, StringIterator arguments, String directory, int rows, int columns) {
		throw new UnsupportedOperationException("Android shell integration is unavailable");
	}

	@Override
	public String readSystemSSHHostKey() {
		return null;
	}

	@Override
	public String lookupSFTPServer() {
		return null;
	}

	/**
	 * Returns Build.DEVICE; getClass throws NullPointerException if it is null.
	 */
	@Override
	public String tailscaleHostname() {
		String device = Build.DEVICE;
		device.getClass();
		return device;
	}
}
