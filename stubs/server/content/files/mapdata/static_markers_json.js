var staticMarkers = {
 "m101": {
  "id": "m101",
  "type": "static",
  "gType": "Point",
  "marker_type": "commentary-point",
  "location_id": 101,
  "lonLat": [
   145.665,
   -16.833
  ],
  "popupHeadingIntl": {
   "en": "Red Peak Station"
  },
  "popupTextIntl": {
   "en": "Red Peak Station"
  }
 },
 "m102": {
  "id": "m102",
  "type": "static",
  "gType": "Point",
  "marker_type": "ar-point",
  "location_id": 102,
  "lonLat": [
   145.65,
   -16.826
  ],
  "popupHeadingIntl": {
   "en": "Barron Falls Lookout"
  },
  "popupTextIntl": {
   "en": "Barron Falls Lookout"
  }
 },
 "m103": {
  "id": "m103",
  "type": "static",
  "gType": "Point",
  "marker_type": "poi",
  "location_id": 103,
  "lonLat": [
   145.68,
   -16.841
  ],
  "popupHeadingIntl": {
   "en": "Canopy Cafe"
  },
  "popupTextIntl": {
   "en": "Canopy Cafe"
  }
 }
};
