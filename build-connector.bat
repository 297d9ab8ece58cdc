@echo off
rem Generates a Generic Web Service connector's files from the kit's templates, in this folder.
rem Usage: build-connector.bat "<LongCode>" "<ShortCode>"; log settings go in JAVA_OPTS.
setlocal
cd /d "%~dp0"
java %JAVA_OPTS% -cp target\classes oracle.iam.connectors.genericws.buildutils.GenerateWSConnector %*
