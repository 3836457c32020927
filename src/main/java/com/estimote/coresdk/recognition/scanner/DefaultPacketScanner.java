/*
 * Wires eight packet parsers into one ScanResultMatcher and routes what they recognize to a single
 * PacketListener. Each parser gets its own per-device rssi filter. Its callback ignores null
 * results, sends secure-UUID beacons, nearables and Eddystone advertisements through a resolver
 * first, and passes the rest straight to dispatch. dispatch forwards each packet with its original
 * event time, but only while a listener is set. Packets recognized before setListener are dropped.
 */
package com.estimote.coresdk.recognition.scanner;

import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.recognition.filter.cache.CacheType;
import com.estimote.coresdk.recognition.filter.cache.FilterBuilder;
import com.estimote.coresdk.recognition.lookup.BeaconResolver;
import com.estimote.coresdk.recognition.lookup.EddystoneResolver;
import com.estimote.coresdk.recognition.lookup.NearableResolver;
import com.estimote.coresdk.recognition.parsers.BeaconParser;
import com.estimote.coresdk.recognition.parsers.ConfigurableDeviceParser;
import com.estimote.coresdk.recognition.parsers.EddystoneParser;
import com.estimote.coresdk.recognition.parsers.EstimoteLocationParser;
import com.estimote.coresdk.recognition.parsers.EstimoteTelemetryParser;
import com.estimote.coresdk.recognition.parsers.MirrorParser;
import com.estimote.coresdk.recognition.parsers.NearableParser;
import com.estimote.coresdk.recognition.parsers.ScanResult2;
import com.estimote.coresdk.recognition.parsers.ScanResultMatcher;
import com.estimote.coresdk.recognition.parsers.ScanResultParser;
import com.estimote.coresdk.recognition.parsers.TelemetryParser;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneAdvertisement;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.utils.SecureUuidChecker;

class DefaultPacketScanner implements PacketScanner {

    /**
     * These resolver instances are shared by every callback of this scanner rather than created
     * per packet.
     */
    private final NearableResolver nearableHandler = new NearableResolver();
    private final BeaconResolver beaconHandler = new BeaconResolver();
    private final EddystoneResolver eddystoneUrlHandler = new EddystoneResolver();

    private final ScanResultMatcher filterChain;

    /**
     * The listener is read when dispatch runs, so a resolver callback delivers to whichever
     * listener is set at that moment; while it is null, packets are dropped.
     */
    private PacketListener listener;

    public DefaultPacketScanner() {
        this.filterChain = createFilterChain();
    }

    /**
     * Create the parser chain for all supported packet types.
     */
    private ScanResultMatcher createFilterChain() {
        ScanResultMatcher parser = new ScanResultMatcher(8);
        // Each FilterBuilder(SIMPLE_CACHE).build() yields a CachingDeviceFilter(5000,
        // FAST_PREDICTIVE_VARIANCE). Every device seen by this parser therefore gets its own
        // Kalman filter, which resets after a gap over 5 s. Builders are not shared, so one
        // parser's rssi history never affects another's.
        parser.add(new TelemetryParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(), new ScanResultParser.ResultCallback<EstimoteTelemetry>() {
            @Override
            public void onResult(EstimoteTelemetry result, final long eventTimeMillis) {
                // A null result produces no dispatch, and the same guard appears in every callback
                // below.
                if (result != null) {
                    dispatch(result, eventTimeMillis);
                }
            }
        }));
        parser.add(new ConfigurableDeviceParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(), new ScanResultParser.ResultCallback<ConfigurableDevice>() {
            @Override
            public void onResult(ConfigurableDevice result, final long eventTimeMillis) {
                if (result != null) {
                    dispatch(result, eventTimeMillis);
                }
            }
        }));
        parser.add(new BeaconParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(), new ScanResultParser.ResultCallback<Beacon>() {
            @Override
            public void onResult(final com.estimote.coresdk.recognition.packets.Beacon result,
                                 final long eventTimeMillis) {
                if (result != null) {
                    // Beacons with a secure UUID are dispatched only from the resolver's callback,
                    // which passes on the resolved beacon with the event time captured from the
                    // scan. Other beacons skip resolution.
                    if (SecureUuidChecker.isSecureUuid((result))) {
                        beaconHandler.resolve(result, new BeaconResolver.BeaconCallback() {
                            @Override
                            public void onResult(Beacon beacon) {
                                dispatch(beacon, eventTimeMillis);
                            }
                        });
                    } else {
                        dispatch(result, eventTimeMillis);
                    }
                }
            }
        }));
        // withTimeout(10000) gives nearable Kalman filters a 10 s gap before reset, twice the 5 s
        // the other parsers use. The 30 s per-device eviction in CachingDeviceFilter is unchanged.
        parser.add(new NearableParser(new FilterBuilder(CacheType.SIMPLE_CACHE).withTimeout(10000).build(),
                new ScanResultParser.ResultCallback<Nearable>() {
                    @Override
                    public void onResult(Nearable result, final long eventTimeMillis) {
                        if (result != null) {
                            // Every non-null nearable is resolved before dispatch, whereas beacons
                            // are resolved only when their UUID is secure.
                            nearableHandler.resolve(result, new NearableResolver.NearableCallback() {
                                @Override
                                public void onResult(Nearable nearable) {
                                    dispatch(nearable, eventTimeMillis);
                                }
                            });
                        }
                    }
                }));
        parser.add(new EddystoneParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(), new ScanResultParser.ResultCallback<Eddystone>() {
            @Override
            public void onResult(Eddystone result, final long eventTimeMillis) {
                if (result != null) {
                    dispatch(result, eventTimeMillis);
                }
            }
        }));
        // This parser delivers EddystoneAdvertisement results, which eddystoneUrlHandler turns
        // into Eddystone packets before dispatch.
        parser.add(new EstimoteTelemetryParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(),
                new ScanResultParser.ResultCallback<EddystoneAdvertisement>() {
                    @Override
                    public void onResult(EddystoneAdvertisement result, final long eventTimeMillis) {
                        if (result != null) {
                            eddystoneUrlHandler.resolve(result, new EddystoneResolver.EddystoneCallback() {
                                @Override
                                public void onResult(Eddystone resolved) {
                                    dispatch(resolved, eventTimeMillis);
                                }
                            });
                        }
                    }
                }));
        parser.add(new EstimoteLocationParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(),
                new ScanResultParser.ResultCallback<EstimoteLocation>() {
                    @Override
                    public void onResult(EstimoteLocation result, final long eventTimeMillis) {
                        if (result != null) {
                            dispatch(result, eventTimeMillis);
                        }
                    }
                }));
        parser.add(new MirrorParser(new FilterBuilder(CacheType.SIMPLE_CACHE).build(), new ScanResultParser.ResultCallback<Mirror>() {
            @Override
            public void onResult(Mirror result, final long eventTimeMillis) {
                if (result != null) {
                    dispatch(result, eventTimeMillis);
                }
            }
        }));
        return parser;
    }

    /**
     * Logs the packet's unique key, then hands the packet and its time to the listener. With no
     * listener set, the packet is discarded without logging.
     */
    private void dispatch(Packet packet, final long eventTimeMillis) {
        if (listener != null) {

            Logger.log(false, "Recognized packet: " + packet.getUniqueKey());
            listener.onPacket(packet, eventTimeMillis);

        }
    }

    /**
     * @param listener the listener to assign. It will receive the recognized packets.
     */
    @Override
    public void setListener(PacketListener listener) {
        // Replaces any previous listener, and passing null stops delivery.
        this.listener = listener;
    }

    @Override
    public boolean accepts(ScanResult2 result) {
        return filterChain.matches(result);
    }
}
