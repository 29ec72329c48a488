var locationsList = [{"location_id": 101, "name": "Red Peak Station"}, {"location_id": 102, "name": "Barron Falls Lookout"}, {"location_id": 103, "name": "Canopy Cafe"}];
