#!/usr/bin/env bash
# Starts a one-node Redis Cluster on loopback for the tests and the example; a cluster already up is left alone.
# Setting: REDIS_PORT (default 7000).
set -e
port=${REDIS_PORT:-7000}
if ! command -v redis-server >/dev/null; then
    apt-get update -qq && apt-get install -y -qq redis-server >/dev/null
fi
if ! redis-cli -p "$port" ping >/dev/null 2>&1; then
    dir=$(mktemp -d)
    redis-server --port "$port" --bind 127.0.0.1 --dir "$dir" --save '' --appendonly no \
        --cluster-enabled yes --cluster-config-file nodes.conf --daemonize yes --logfile "$dir/redis.log"
    for i in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
if ! redis-cli -p "$port" cluster info | grep -q cluster_state:ok; then
    redis-cli -p "$port" cluster addslotsrange 0 16383 >/dev/null
    for i in $(seq 50); do redis-cli -p "$port" cluster info | grep -q cluster_state:ok && break; sleep 0.2; done
fi
redis-cli -p "$port" cluster info | grep cluster_state:ok
