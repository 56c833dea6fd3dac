#!/bin/sh
# Launcher for the child-process stand-in (stubs: com.norbevia.stubs.child.ChildMain), role "dms".
# The class path comes from NORBEVIA_CHILD_CP, else from child.classpath beside this script
# (written by the start).
dir=$(cd "$(dirname "$0")" && pwd)
cp=${NORBEVIA_CHILD_CP:-$(cat "$dir/child.classpath" 2>/dev/null)}
exec java -cp "$cp" com.norbevia.stubs.child.ChildMain dms "$@"
