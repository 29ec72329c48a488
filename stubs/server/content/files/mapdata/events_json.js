var mapEvents = {"m103": {"location_id": 103, "events": [5001]}};
