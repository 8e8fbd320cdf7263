#!/bin/sh
# Builds MpS and opens it in MicroEmulator's window. The phone's disks are the sub-folders of
# run/phone ("0:" is disk 0:/). Extra java options (-D...) go in JAVA_OPTS.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PHONE="$PWD/run/phone"
mkdir -p "$PHONE/0:/Misc/MpS" "$PHONE/0:/Pictures"
exec java -DfsRoot="$PHONE" \
	-Dcom.siemens.mp.systemfolder.misc=0:/Misc -Dcom.siemens.mp.systemfolder.pictures=0:/Pictures \
	$JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--appclassloader system --impl com.siemens.mp.io.file.PhoneFileSystem \
	--propertiesjad target/classes/MpS.jad mps.MmpsPlayer
