#!/usr/bin/env bash
# Stand-in for the EasyDMX controller: starts stubs/Controller.java at an address of its own.
# The app binds UDP port 6454 itself, so the stand-in runs in the network namespace dmxctl,
# joined to this machine by a veth pair: this machine 169.254.64.1/30, the stand-in 169.254.64.2/30.
# Needs root and iproute2. Stop it with Ctrl-C; the next start makes the namespace anew.
set -e
ip netns del dmxctl 2>/dev/null || true
ip link del dmxhost 2>/dev/null || true
ip netns add dmxctl
ip link add dmxhost type veth peer name dmxctl netns dmxctl
ip addr add 169.254.64.1/30 dev dmxhost
ip link set dmxhost up
ip -n dmxctl addr add 169.254.64.2/30 dev dmxctl
ip -n dmxctl link set dmxctl up
ip -n dmxctl link set lo up
echo "phone (this machine): 169.254.64.1 netmask 255.255.255.252"
echo "controller: 169.254.64.2"
exec ip netns exec dmxctl java "$(dirname "$0")/Controller.java"
