#!/bin/bash
# Runs the configjar tool of the Service Bus home in MVN_CONFIGJAR_HOME with the arguments given,
# with MVN_CONFIGJAR_TMPDIR as its temp folder, and exits with its exit code.
mkdir -p "$MVN_CONFIGJAR_TMPDIR"
export TMPDIR="$MVN_CONFIGJAR_TMPDIR"
export JAVA_OPTS="-Djava.io.tmpdir=$MVN_CONFIGJAR_TMPDIR"
bash "$MVN_CONFIGJAR_HOME/configjar.sh" "$@"
