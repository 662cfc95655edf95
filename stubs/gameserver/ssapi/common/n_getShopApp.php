{"returncode":"100","shop":{"shopdata":[{"sku":"castle_gems_100"},{"sku":"castle_gems_500"}]}}
