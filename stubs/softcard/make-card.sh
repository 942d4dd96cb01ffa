#!/usr/bin/env bash
# Makes a soft card for the ESYA stand-in (stubs/esya): a PKCS#12 file <folder>/<terminal>.p12
# whose certificates are stored unencrypted (readable without the PIN, as a card shows them) and
# whose private key opens only with the PIN. Run it again with the same terminal to add another
# certificate to that card.
#   make-card.sh <folder> <terminal> <pin> <subject DN> <RSA|EC>
# e.g. make-card.sh ~/softcards kart1 123456 "CN=Ayşe Yılmaz, SERIALNUMBER=12345678901, O=Pelrafen, C=TR" RSA
set -euo pipefail
if [ "$#" -ne 5 ]; then
  echo "usage: $0 <folder> <terminal> <pin> <subject DN> <RSA|EC>" >&2
  exit 2
fi
folder=$1 terminal=$2 pin=$3 dname=$4 keytype=$5
case "$keytype" in
  RSA) keyargs=(-keyalg RSA -keysize 2048) ;;
  EC)  keyargs=(-keyalg EC -groupname secp256r1) ;;
  *)   echo "key type must be RSA or EC" >&2; exit 2 ;;
esac
mkdir -p "$folder"
alias="sig-$(date +%s%N)"
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -genkeypair -noprompt \
  -keystore "$folder/$terminal.p12" -storetype PKCS12 -storepass "$pin" -keypass "$pin" \
  -alias "$alias" "${keyargs[@]}" -dname "$dname" -validity 1095 \
  -ext KeyUsage:critical=digitalSignature,nonRepudiation
echo "$folder/$terminal.p12: $alias ($keytype) $dname"
