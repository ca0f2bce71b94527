@echo off
rem Runs the configjar tool of the Service Bus home in MVN_CONFIGJAR_HOME with the arguments given,
rem with MVN_CONFIGJAR_TMPDIR as its temp folder, and exits with its exit code.
if not exist "%MVN_CONFIGJAR_TMPDIR%" mkdir "%MVN_CONFIGJAR_TMPDIR%"
set TMP=%MVN_CONFIGJAR_TMPDIR%
set TEMP=%MVN_CONFIGJAR_TMPDIR%
set JAVA_OPTS=-Djava.io.tmpdir=%MVN_CONFIGJAR_TMPDIR%
call "%MVN_CONFIGJAR_HOME%\configjar.cmd" %*
exit /b %ERRORLEVEL%
