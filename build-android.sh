#!/usr/bin/env bash
# Android steps plain Maven cannot do; run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin has copied the AARs to target/aars/{main,test}/.
#  1. unzip every AAR; put its classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. copy the AARs' res/ to target/android/res/<aar>/, rewriting the few aapt2-only
#     constructs that Debian's aapt v1 (against framework-res API 29) cannot read
#  3. aapt package -> target/android/resources.ap_ (resources.arsc + manifest + assets) and
#     the library R classes -> target/generated-sources/android-r (the app's own R is
#     hand-written; it is only checked against what aapt assigned)
#  4. write com/android/tools/test_config.properties for Robolectric
# Needs: apt-get install aapt android-framework-res (and unzip, else python3 is used).
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=29                   # API level of that framework-res.apk
NEWER_ANDROID_ATTRS="lStar"        # android: attrs referenced by AAR styleables but absent from API 29
MAIN=$BASEDIR/src/main
A=$TARGET/android
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "build-android.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }
unz() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else python3 -m zipfile -e "$1" "$2"; fi; }

rm -rf "$A" "$TARGET/generated-sources/android-r"
mkdir -p "$A/aar" "$A/res" "$A/gen" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/android-r"

# 1. AAR classes ---------------------------------------------------------------------------
for kind in main test; do
  dest=$TARGET/classes; [ $kind = test ] && dest=$TARGET/test-classes
  for aar in "$TARGET/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$A/aar/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"; unz "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$dest"; done
  done
done
rm -rf "$TARGET/classes/META-INF" "$TARGET/test-classes/META-INF"

# 2. AAR resources, filtered for aapt v1 -----------------------------------------------------
# Order matters for duplicates: aapt v1 treats every -S after the first as an overlay.
# The app's res comes first; material before appcompat before the rest (dependents first).
order() { ls "$A/aar/main" | awk '{p=/^material-/?0:/^appcompat-[0-9]/?1:/^appcompat-/?2:3; print p" "$0}' | sort | cut -d' ' -f2-; }
SDIRS=(-S "$MAIN/res"); PKGS=()
for n in $(order); do
  d=$A/aar/main/$n
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  r=$A/res/$n; mkdir -p "$r"
  for q in "$d"/res/*; do
    v=$(basename "$q" | grep -o -- '-v[0-9]*$' | tr -dc 0-9 || true)
    [ -n "$v" ] && [ "$v" -gt $FRAMEWORK_API ] && continue   # e.g. values-v31, color-v31: need API 31+ framework symbols
    cp -r "$q" "$r/"
  done
  SDIRS+=(-S "$r")
done
# aapt v1 only accepts @id/x after x was created; aapt2 accepts forward references. Declare every
# @+id of the app and of the AARs in values (this also defines the ids pinned in public.xml).
mkdir -p "$A/res/_ids/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$MAIN/res" "$A/res" | sort -u | sed 's#@+id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$A/res/_ids/values/ids.xml"
SDIRS=("${SDIRS[@]:0:2}" -S "$A/res/_ids" "${SDIRS[@]:2}")
# aapt2-only syntax -> aapt v1 syntax:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <dimen name="x">30%</dimen>             -> <item name="x" type="dimen">30%</item> (v1: "Fraction types not allowed")
#  <attr format="f" name="android:x"/>     -> <attr name="android:x"/>   (v1: "already defined")
#  <attr name="android:lStar"/>            -> <attr format="float" name="android_lStar"/> (keeps the
#        R.styleable.*_android_lStar field the AAR code reads; hasValue() is simply false)
#  <macro name="m">v</macro> / @macro/m    -> macro removed, references replaced by v
NEWER="$NEWER_ANDROID_ATTRS" perl -0777 -i -pe '
  BEGIN { %new = map { $_ => 1 } split " ", $ENV{NEWER} }
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<dimen\s+name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
  s{<attr\s+name="android:(\w+)"\s*/>}{ $new{$1} ? "<attr format=\"float\" name=\"android_$1\"/>" : $& }ge;
' $(find "$A/res" -path '*/values*/*.xml')
macros=$(find "$A/res" -path '*/values*/*.xml' -exec grep -l '<macro ' {} + || true)
if [ -n "$macros" ]; then
  perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' $macros > "$A/macros.tsv"
  perl -0777 -i -ne 's{\s*<macro name="[^"]+">[^<]*</macro>}{}g; print' $macros
  MACROS=$A/macros.tsv perl -0777 -i -pe '
    BEGIN { local $/ = "\n"; open my $f, "<", $ENV{MACROS}; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s{\@macro/([\w.]+)}{ exists $m{$1} ? $m{$1} : die "unknown macro $1\n" }ge;
  ' $(grep -rl '@macro/' "$A/res")
fi

# 3. aapt ---------------------------------------------------------------------------------
# aapt writes ONE full R.java, into package $BASE_PKG (--custom-package); every other AAR
# package gets a stub R whose nested classes extend the full ones: AAR bytecode reads
# e.g. androidx.appcompat.R$attr.colorPrimary with getstatic, which the JVM resolves through
# the superclass. (47 full copies of the 2 MB R.java would cost ~15 s of javac.)
BASE_PKG=com.google.android.material
assets=(); [ -d "$MAIN/assets" ] && assets=(-A "$MAIN/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAIN/AndroidManifest.xml" "${SDIRS[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" --custom-package "$BASE_PKG" \
  -J "$A/gen" -F "$A/resources.ap_" > "$A/aapt.log" 2>&1 || { cat "$A/aapt.log" >&2; exit 1; }
FULL_R=$A/gen/${BASE_PKG//.//}/R.java
OUT=$TARGET/generated-sources/android-r
mkdir -p "$OUT/${BASE_PKG//.//}"
sed 's/public static final class /public static class /' "$FULL_R" > "$OUT/${BASE_PKG//.//}/R.java"
types=$(sed -n 's/^    public static final class \([a-z]*\) {$/\1/p' "$FULL_R")
for p in $(printf '%s\n' "${PKGS[@]}" | grep -vx -e "$APP_PACKAGE" -e "$BASE_PKG" | sort -u); do
  mkdir -p "$OUT/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $BASE_PKG.R.$t {}"; done
    echo "}"; } > "$OUT/${p//.//}/R.java"
done

# the hand-written R must agree with what aapt assigned (public.xml pins the ids); its entries
# that no code or manifest uses have no resource
perl -e '
  sub fields { my ($f) = @_; open my $h, "<", $f or die "$f: $!"; local $/; my $s = <$h>; my %r; my $cls;
    while ($s =~ /class\s+(\w+)\s*\{|int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+)\s*;/g) {
      my ($c, $n, $v) = ($1, $2, $3); if (defined $c) { $cls = $c } else { $r{"$cls.$n"} = $v =~ /^0x/i ? hex($v) : $v } } %r }
  my %gen = fields($ARGV[0]); my %own = fields($ARGV[1]); my @bad;
  for (sort grep { exists $gen{$_} } keys %own) {
    push @bad, sprintf("R.%s = 0x%08x, aapt gave 0x%08x", $_, $own{$_}, $gen{$_}) if $gen{$_} != $own{$_} }
  die "hand-written R.java disagrees with the resource table (fix res/values/public.xml):\n  " . join("\n  ", @bad) . "\n" if @bad;
' "$FULL_R" "$MAIN/java/${APP_PACKAGE//.//}/R.java"

# 4. Robolectric --------------------------------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
