#!/bin/bash
# Runs the stand-in reference station (de.syralio.standin.ReferenceStation) in a network
# namespace of its own, joined to this machine by a veth pair, so that it has an address of its
# own. Needs root and iproute2.
#   reference-station.sh start CLASSPATH OFFSET_SECONDS [PORT]   prints the station's address
#   reference-station.sh stop
set -e
NS=syralio-ref HOST_IF=syralio-ref0 NS_IF=syralio-ref1
HOST_IP=10.213.0.1 REF_IP=10.213.0.2
case "$1" in
  start)
    "$0" stop
    ip netns add $NS
    ip link add $HOST_IF type veth peer name $NS_IF
    ip link set $NS_IF netns $NS
    ip addr add $HOST_IP/30 dev $HOST_IF
    ip link set $HOST_IF up
    ip netns exec $NS ip addr add $REF_IP/30 dev $NS_IF
    ip netns exec $NS ip link set $NS_IF up
    ip netns exec $NS ip link set lo up
    log=$(mktemp)
    ip netns exec $NS java -cp "$2" de.syralio.standin.ReferenceStation $REF_IP "${4:-10122}" "$3" > "$log" 2>&1 &
    for _ in $(seq 100); do grep -q listening "$log" && break; sleep 0.1; done
    grep -q listening "$log" || { cat "$log" >&2; exit 1; }
    echo $REF_IP
    ;;
  stop)
    ip netns pids $NS 2>/dev/null | xargs -r kill
    ip netns del $NS 2>/dev/null || true
    ip link del $HOST_IF 2>/dev/null || true
    ;;
esac
