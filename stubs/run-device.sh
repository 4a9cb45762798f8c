#!/usr/bin/env bash
# Runs the stand-in for the fmisiheat controller (stubs/FmisiheatDevice.java) beside the app. The app
# binds UDP 54322 on every address, so the stand-in gets a network namespace of its own, joined to
# this host by a veth pair. Needs root. Settings (environment): DEVICE_NETNS, HOST_ADDRESS (this host's
# side, where the app listens), DEVICE_ADDRESS, READINGS (the readings file). It removes the namespace
# and the link when it ends or is stopped, and a stale pair from an earlier run before it starts.
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
ns=${DEVICE_NETNS:-fmisiheat}
host_address=${HOST_ADDRESS:-198.18.54.1}
device_address=${DEVICE_ADDRESS:-198.18.54.2}
readings=${READINGS:-$stubs/readings.properties}
link=veth-$ns

cleanup() { ip link del "$link" 2>/dev/null || true; ip netns del "$ns" 2>/dev/null || true; }
cleanup
trap cleanup EXIT
ip netns add "$ns"
ip link add "$link" type veth peer name eth0 netns "$ns"
ip addr add "$host_address/30" dev "$link"
ip link set "$link" up
ip -n "$ns" addr add "$device_address/30" dev eth0
ip -n "$ns" link set eth0 up
echo "device address: $device_address"

ip netns exec "$ns" java "$stubs/FmisiheatDevice.java" "$host_address" "$readings" &
device=$!
trap 'kill $device 2>/dev/null' TERM INT
status=0
wait $device || status=$?
if kill -0 $device 2>/dev/null; then wait $device || true; fi
exit $status
