#!/bin/bash
# Stand-in for the configjar tool of a Service Bus home, which cannot be had here (see README):
# runs ConfigJar.java beside it on the JDK (11 or later) found on the PATH.
exec java $JAVA_OPTS "$(dirname "$0")/ConfigJar.java" "$@"
