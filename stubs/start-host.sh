#!/usr/bin/env bash
# Host start: builds the project, starts the feed server stand-in on a loopback port with the
# sample feed data, then the host stand-in with the plug-in and a map file (default: the sample
# map) using the feed server as its HTTP and HTTPS proxy, trusting the feed server's key; the feed
# server stops when the host closes.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT="${FEED_PORT:-18080}"
java -cp "$CP" feedserver.FeedServer "$PORT" stubs/data/feed &
FEED=$!
trap 'kill $FEED' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$PORT" \
	-Djavax.net.ssl.trustStore=stubs/data/feeds.p12 -Djavax.net.ssl.trustStorePassword=feedserver -cp "$CP" com.velvorix.RDF_Viewer.RDFViewer "${1:-stubs/data/sample.map}"
