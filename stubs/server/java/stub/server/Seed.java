// Stand-in for the app's back-end (www.appserver.example), written from the app's calls
// (ApiClient and its callers). This file: the starting data no screen of the app creates
// (shops, brands, coupon offers, products, news, surveys, banners, settings). "@img/" and
// "@web/" become the server's absolute image and page addresses when it loads.
package stub.server;

final class Seed {
    private Seed() {}

    static final String TEXT = """
{"config": {"app_info": {"version": "2.7.6.0", "detail": "", "min_version": "0.0.0"},
  "terms_version": 1, "terms_title": "이용약관 변경", "terms_url": "@web/m/terms",
  "notice_img_url": "", "notice_link": "", "server_alert": ""},
 "users": [{"login_id": "owner", "password": "owner1234", "name": "사장님", "birth": "1980-01-01",
  "gender": 2, "tel": "01000000000"}],
 "shop_defaults": {"name_eng": "", "branch_name_eng": "", "address2": "", "tel": "", "url": "",
  "fb_profile_id": "", "intro": "", "event_or_intro": "", "mile_policy": "", "mile_mode": 1,
  "max_mile": 10, "new_issue_bonus": 0, "is_new": false, "is_partner_shop": false,
  "is_payment_shop": false, "commentable": true, "stamp_img_url": "_stamp_1", "weblink": "",
  "brand_id": 0, "biztype_id": 1, "tmoney_detail": "",
  "policy": [{"name": "이용안내", "content": "사용 가능 매장에서 씁니다."},
   {"name": "충전취소", "content": "7일 안에, 쓰지 않은 충전만 취소됩니다."}, {"name": "환불", "content": "잔액은 언제든 환불됩니다."}]},
 "shops": [
  {"id": 1, "name_kor": "터칭", "name_eng": "Touching", "branch_name_kor": "고객센터",
   "address1": "서울 강남구 테헤란로 1", "lat_code": 37.4979, "long_code": 127.0276,
   "intro": "터칭 고객센터", "event_or_intro": "터칭 고객센터"},
  {"id": 2, "brand_id": 1, "name_kor": "커피터치", "name_eng": "Coffee Touch", "branch_name_kor": "청담점",
   "address1": "서울 강남구 청담동 1", "lat_code": 37.5249, "long_code": 127.0405, "tel": "0212345678",
   "url": "@web/shops/2", "fb_profile_id": "coffeetouch", "intro": "매일 볶는 원두 커피",
   "mile_policy": "스탬프 &#10개#& 모으면 아메리카노 1잔", "new_issue_bonus": 1, "is_partner_shop": true,
   "is_payment_shop": true, "owner": "owner", "reward_offer": 101, "welcome_offer": 102,
   "survey_id": 1, "mobile_order": true, "bar_rgb": "#6f4e37", "tmoney_shops": [2, 3],
   "tmoney_detail": "청담점, 역삼점 사용", "is_new": true},
  {"id": 3, "brand_id": 1, "name_kor": "커피터치", "name_eng": "Coffee Touch", "branch_name_kor": "역삼점",
   "address1": "서울 강남구 역삼동 2", "lat_code": 37.5006, "long_code": 127.0365,
   "mile_policy": "스탬프 &#10개#& 모으면 아메리카노 1잔", "reward_offer": 101, "is_payment_shop": true,
   "tmoney_shops": [2, 3], "tmoney_detail": "청담점, 역삼점 사용"},
  {"id": 4, "brand_id": 2, "name_kor": "빵굽는마을", "branch_name_kor": "신사점", "biztype_id": 2,
   "address1": "서울 강남구 신사동 3", "lat_code": 37.5163, "long_code": 127.0203, "mile_mode": 2,
   "max_mile": 0, "new_issue_bonus": 500, "mile_policy": "결제 금액의 5% 적립", "is_partner_shop": true},
  {"id": 5, "name_kor": "터치짐", "branch_name_kor": "선릉점", "biztype_id": 3, "address1": "서울 강남구 대치동 4",
   "lat_code": 37.5045, "long_code": 127.0490, "mile_mode": 3, "max_mile": 0,
   "current_mile_field": "이번달 방문횟수", "intro": "24시간 헬스장", "commentable": false}],
 "brands": [
  {"id": 1, "name": "커피터치", "is_global": true, "main_shop": 2, "show_membership_info": true,
   "banners": [{"img": "@img/brand1_banner1.jpg", "id": 0, "action_type": "map", "valid_yn": true},
    {"img": "@img/brand1_banner2.jpg", "id": 0, "action_type": "coupondown", "url": "103", "valid_yn": true}],
   "buttons": [{"title": "매장 찾기", "img": "_bic_map", "action_type": "map"},
    {"title": "전화", "img": "_bic_call", "action_type": "call", "url": "0212345678"},
    {"title": "쿠폰", "img": "_bic_coupon", "action_type": "coupondown", "url": "103"}],
   "photos": [{"url": "@img/brand1_photo1.jpg"}, {"url": "@img/brand1_photo2.jpg"}]},
  {"id": 2, "name": "빵굽는마을", "is_global": false, "main_shop": 4, "show_membership_info": true,
   "banners": [{"img": "@img/brand2_banner1.jpg", "id": 0, "action_type": "none", "valid_yn": true}],
   "buttons": [{"title": "매장 찾기", "img": "_bic_map", "action_type": "map"}], "photos": []}],
 "offer_defaults": {"cond": ["1인 1회 사용", "다른 할인과 함께 쓸 수 없습니다."], "weblink": "",
  "multi_place_usable": false, "coupon_type": 0, "valid_from": "", "valid_until": "9999-12-31",
  "downloadable": false, "daily_stock": 0, "days": 0},
 "offers": [
  {"id": 101, "shop_id": 2, "dtl": "아메리카노 1잔 무료", "days": 30, "multi_place_usable": true},
  {"id": 102, "shop_id": 2, "dtl": "가입 축하 10% 할인", "days": 30},
  {"id": 103, "shop_id": 2, "dtl": "케이크 2,000원 할인", "downloadable": true, "daily_stock": 100,
   "valid_until": "2099-12-31", "multi_place_usable": true},
  {"id": 104, "shop_id": 4, "dtl": "식빵 1개 증정", "downloadable": true, "daily_stock": 1, "valid_until": "2099-12-31"},
  {"id": 105, "shop_id": 5, "dtl": "PT 1회 체험", "downloadable": true, "valid_until": "2099-12-31"},
  {"id": 106, "shop_id": 2, "dtl": "충전 감사 음료 업그레이드", "days": 60, "coupon_type": 31},
  {"id": 107, "shop_id": 2, "dtl": "설문 참여 감사 쿠키", "days": 30}],
 "products": [
  {"id": 201, "shop_id": 2, "price": 10000, "detail": "터치머니 1만원 충전", "significant": "충전 보상 쿠폰 증정",
   "reward_titles": ["충전 감사 음료 업그레이드"], "reward_offers": [106], "is_available": true},
  {"id": 202, "shop_id": 2, "price": 30000, "detail": "터치머니 3만원 충전", "significant": "",
   "reward_titles": [], "reward_offers": [], "is_available": true}],
 "events": [
  {"id": 301, "shop_id": 2, "title": "봄 신메뉴", "content": "딸기 라떼 출시", "linkurl": "", "duration": "3월 한 달"},
  {"id": 302, "shop_id": 4, "title": "주말 할인", "content": "주말 빵 10% 할인", "linkurl": "@web/shops/4", "duration": "토, 일"}],
 "messages": [
  {"id": 401, "shop_id": 2, "title": "영업시간 안내", "content": "밤 10시까지 엽니다.", "linkurl": ""}],
 "tevents": [
  {"id": 1, "detail_images": [{"detail_image_url": "@img/tevent1_1.jpg", "link_url": "shop://2"},
    {"detail_image_url": "@img/tevent1_2.jpg", "link_url": ""}],
   "main_link": {"main_link_url": "brand://1@커피터치", "main_link_title": "커피터치 보러 가기",
    "font_color": "ffffff", "bg_color": "6f4e37"}}],
 "banners": [{"image_url": "@img/banner1.jpg", "id": 1, "link": ""},
  {"image_url": "@img/banner2.jpg", "id": 0, "link": "coupondown://103"}],
 "surveys": [
  {"id": 1, "shop_id": 2, "title": "커피터치 만족도 조사", "survey_type": "coupon",
   "shop_coupon_name": "설문 참여 감사 쿠키", "reward_offer": 107, "survey_questions": [
    {"id": 1, "item_type": "score", "title": "커피 맛", "compulsory": true, "label_min": "별로", "label_max": "최고",
     "score_min": 1, "score_max": 5},
    {"id": 2, "item_type": "singlechoice", "title": "방문 횟수", "choices": ["처음", "가끔", "자주"]},
    {"id": 3, "item_type": "multichoice", "title": "좋아하는 메뉴", "choices": ["메뉴", "커피", "케이크", "빵"]},
    {"id": 4, "item_type": "singletext", "title": "하고 싶은 말"}]}],
 "question_defaults": {"subtitle": "", "compulsory": false, "label_min": "", "label_max": "",
  "score_min": 0, "score_max": 0, "choices": []}}
""";
}
