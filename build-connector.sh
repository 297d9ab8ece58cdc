#!/bin/sh
# Generates a Generic Web Service connector's files from the kit's templates, in this folder.
# Usage: build-connector.sh "<LongCode>" "<ShortCode>"; log settings go in JAVA_OPTS.
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -cp target/classes oracle.iam.connectors.genericws.buildutils.GenerateWSConnector "$@"
