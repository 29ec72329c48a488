var labels = {"l1": {"text": "Kuranda", "lonLat": [145.639011, -16.81889]}, "l2": {"text": "Smithfield", "lonLat": [145.695024, -16.847809]}};
