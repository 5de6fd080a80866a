#!/usr/bin/env bash
# The start: opens an Eclipse IDE window that holds this plug-in, made of the bundles of the test
# run (target/work/configuration, written by the README's test command). The first time, p2's
# director makes the IDE's profile in target/ide/p2 with the sample product installed; the sample
# repository is given to the IDE with -addP2UtilsRepos.
set -euo pipefail
cd "$(dirname "$0")"
ide="$PWD/target/ide"
repo="file:$PWD/sample-repo"
launcher=$(grep -o '[^:,]*org.eclipse.equinox.launcher-[^,@]*\.jar' target/work/configuration/config.ini)
mkdir -p "$ide/configuration"
cp target/work/configuration/config.ini "$ide/configuration/"
run() {
  "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Declipse.p2.data.area="$ide/p2" -Declipse.p2.profile=P2UtilsProfile \
    -jar "$launcher" -configuration "$ide/configuration" "$@"
}
if [ ! -d "$ide/p2/org.eclipse.equinox.p2.engine/profileRegistry/P2UtilsProfile.profile" ]; then
  run -application org.eclipse.equinox.p2.director -metadataRepository "$repo" -installIU sample.product \
    -profile P2UtilsProfile -destination "$ide"
fi
run -data "$ide/workspace" -application org.eclipse.ui.ide.workbench -addP2UtilsRepos "$repo"
