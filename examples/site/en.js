var en = {};
