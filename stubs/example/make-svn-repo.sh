#!/usr/bin/env bash
# Makes the example's svn repository in WORKSPACE/_svn (a copy of stubs/example): each folder of
# stubs/example/svn goes in as <org>-<name>/trunk, _dorriria/seed as seed and becomes a working
# copy of it, and example-user's repository entry gets the repository's URL. Prints the URL.
set -euo pipefail
ws=$(cd "$1" && pwd)
src=$(cd "$(dirname "$0")/svn" && pwd)
url="file://$ws/_svn"
svnadmin create "$ws/_svn"
for element in "$src"/*/; do
    svn import -q -m "import $(basename "$element")" "$element" "$url/$(basename "$element")/trunk"
done
svn import -q -m "import seed" "$ws/_dorriria/seed" "$url/seed"
svn checkout -q --force "$url/seed" "$ws/_dorriria/seed"
sed -i "s|SVN_URL|$url|" "$ws/example-user/meta/module.xml"
echo "$url"
